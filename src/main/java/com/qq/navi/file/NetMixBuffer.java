/*
 * Sends a byte buffer first and then a file range, treating both as one NetDataBuffer.
 */
package com.qq.navi.file;

import java.nio.channels.WritableByteChannel;

public class NetMixBuffer implements NetDataBuffer {

	private NetByteBuffer buffer;

	private NetFileBuffer file;

	public NetMixBuffer(NetByteBuffer buf, NetFileBuffer file)
	{
		this.buffer = buf;
		this.file = file;
	}

	@Override
	public boolean hasRemaining() {
		return buffer.hasRemaining() || file.hasRemaining();
	}

	@Override
	public long write(WritableByteChannel target) throws Throwable {
		// Each call writes from one part only, and the file starts only once the bytes are fully
		// drained, so the byte part always goes out first.
		if (buffer.hasRemaining()) {
			return buffer.write(target);
		} else if (file.hasRemaining()) {
			return file.write(target);
		} else {
			return 0;
		}
	}
	
	@Override
	public long remaining() {
		// The total counts both parts, so 16 buffered bytes and a 1000-byte range give 1016.
		return buffer.remaining()+file.remaining();
	}

	@Override
	public void close() throws Throwable {
		buffer.close();
		file.close();
	}
}
