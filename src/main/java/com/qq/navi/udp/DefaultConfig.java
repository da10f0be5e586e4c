/*
 * Shared defaults: 4 KiB datagram buffers, a 42 KiB send budget per pass, and channel setup with a
 * 4 MiB receive buffer that setReceiveBufferSize can replace.
 */
package com.qq.navi.udp;

import java.nio.channels.DatagramChannel;

public class DefaultConfig implements Config {
	private int receiveBufferSize = 4 * 1024 * 1024;
	private final int MTU = 4 * 1024;
	private final int MaxSumSendLen = 42 * 1024;

	@Override
	public int getMTU() {
		return MTU;
	}

	@Override
	public int getMaxSumSendLen() {
		return MaxSumSendLen;
	}

	@Override
	public void configDatagramChannel(DatagramChannel dc) throws Throwable {
		if(dc == null) return;
		// Non-blocking mode is required before the channel can be registered with a selector.
		dc.configureBlocking(false);
		dc.socket().setReuseAddress(false);
		dc.socket().setReceiveBufferSize(receiveBufferSize);
	}

	@Override
	public void setReceiveBufferSize(int size) {
		// Zero or negative sizes are ignored, keeping the previous value.
		if(size <=0) return;
		this.receiveBufferSize = size;
	}

}
