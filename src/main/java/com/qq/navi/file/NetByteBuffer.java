/*
 * Wraps a ByteBuffer as a NetDataBuffer whose writes move the buffer's remaining bytes into a
 * channel.
 */
package com.qq.navi.file;

import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public class NetByteBuffer implements NetDataBuffer {

	private ByteBuffer buffer;
	
	public NetByteBuffer(ByteBuffer buf) {
		this.buffer = buf;
	}

	@Override
	public boolean hasRemaining() {
		// A null buffer counts as empty.
		return (buffer == null) ? false : buffer.hasRemaining();
	}

	@Override
	public long write(WritableByteChannel target) throws Throwable {
		return target.write(buffer);
	}
	
	@Override
	public long remaining() {
		return buffer.remaining();
	}

	/**
	 * Nothing is released here, and the wrapped buffer is left as is.
	 */
	@Override
	public void close() {
	}

}
