/*
 * Settings the UDP acceptor and its processors read through the one shared DefaultConfig: datagram
 * buffer size, the send budget per write pass, and how each datagram channel is set up.
 */
package com.qq.navi.udp;

import java.nio.channels.DatagramChannel;

public interface Config {
	public static final Config DefaultConfig = new DefaultConfig();
	/**
	 * 最大传输单元
	 */
	int getMTU();

	/**
	 * 一次write()发送的最大字节数。作用：自适应传输速率，不至于堵塞别人单也不误人的传输能力
	 * 由于flush(write)是大家抢占式的，一个channel在一次write()发送的尽量不要太大
	 * ;而若由于一次write发送的数据小于maxSumSendLength，那么下次write直接尝试发送，避免了selectKey的事件注册
	 * 参考网络对包长有限制的设备，这个值最好不要大于2M
	 */
	int getMaxSumSendLen();

	void configDatagramChannel(DatagramChannel dc) throws Throwable;

	void setReceiveBufferSize(int size);
}
