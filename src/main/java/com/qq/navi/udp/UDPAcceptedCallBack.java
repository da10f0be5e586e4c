/*
 * Admission hook asked for each received datagram; this default admits every remote.
 */
package com.qq.navi.udp;

import java.net.SocketAddress;

/**
 * 接收建链时回调接口，本类实现的是默认接入策略
 *
 */
public class UDPAcceptedCallBack {
	/**
	 * 是否接入
	 */
	public boolean canAccept(SocketAddress local, SocketAddress remote){
		return true;
	}
}
