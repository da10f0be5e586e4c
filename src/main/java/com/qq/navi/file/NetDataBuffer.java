/*
 * Common contract for queued outgoing data: a write step into a channel, a count of bytes left,
 * and a close that releases resources.
 */
package com.qq.navi.file;

import com.qq.navi.Session;

import java.nio.channels.WritableByteChannel;

public interface NetDataBuffer {

	/**
	 * Shared close marker; the processor compares it by identity, so only this instance ends a
	 * session.
	 */
	public static final NetByteBuffer CLOSE_DATA = new NetByteBuffer(Session.CLOSE_FLAG);

	boolean hasRemaining();

	long remaining();
	
	long write(WritableByteChannel channel) throws Throwable;

	void close() throws Throwable;

}
