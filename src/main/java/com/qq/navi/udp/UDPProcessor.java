/*
 * Operations a session processor offers: start with an executor, close, and queue writes,
 * cancellations and new connections for its own thread to carry out.
 */
package com.qq.navi.udp;

import com.qq.navi.HandlerExecutor;

import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;

public abstract interface UDPProcessor {
	public abstract void start(HandlerExecutor handlerExecutor);

	public abstract void close();

	public abstract boolean scheduleWrite(UDPSession session);

	public abstract void scheduleCancel(UDPSession session);

	public abstract int scheduleConnect(DatagramChannel dc,
			SocketAddress remote, int sessionTimeOut, int sessionId);
}
