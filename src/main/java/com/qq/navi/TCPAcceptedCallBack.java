/*
 * Accept hook for each new socket channel; this version accepts every connection without checking
 * it.
 */
package com.qq.navi;

import java.nio.channels.SocketChannel;

/**
 * 当连接被接受时回调
 */
public class TCPAcceptedCallBack {
	
	/**
	 * 本连接是否能接受
	 */
	public boolean canAccept(SocketChannel local)
	{
		return true;
	}
}
