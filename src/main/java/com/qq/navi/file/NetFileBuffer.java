/*
 * Sends a byte range of a file through FileChannel.transferTo, moving the offset forward and the
 * length down after each partial transfer until the length reaches zero.
 */
package com.qq.navi.file;

import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

public class NetFileBuffer implements NetDataBuffer {

	private long offset;
	
	private long length;

	private RandomAccessFile file;

	private FileChannel channel;

	public NetFileBuffer(String fileName, long offset, long length) throws Throwable {
		this.offset = offset;
		this.length = length;

		// The file is opened read-only at construction and stays open until close is called.
		this.file = new RandomAccessFile(fileName, "r");
		this.channel = file.getChannel();
	}

	@Override
	public boolean hasRemaining() {
		return length > 0;
	}

	@Override
	public long write(WritableByteChannel target) throws Throwable {
		long len = 0;
		try {
			// transferTo may move fewer bytes than asked, so offset 0 and length 1000 with 400
			// sent leave offset 400 and length 600.
			len = channel.transferTo(offset,length,target);
			offset += len;
			length -= len;
			
			return len;
		} catch(Throwable th) {
			// Failures are printed and then rethrown to the caller.
			th.printStackTrace();
			throw th;
		}
	}
	
	@Override
	public long remaining() {
		return length;
	}

	@Override
	public void close() throws Throwable {
		if (file != null) {
			file.close();
		}
	}
}
