/*
 * Process-wide table of session time-outs keyed by bound address: UDPAcceptor.bind records one per
 * address, and processors fall back to defValue for addresses never recorded.
 */
package com.qq.navi.udp;

import java.net.SocketAddress;
import java.util.HashMap;

public class ServerTimeOutGetter {
	
	private static final HashMap<SocketAddress, Integer> timeOuts = new HashMap<SocketAddress, Integer>();
	
	public static void addTimeOut(SocketAddress addr, int timeOut){
		timeOuts.put(addr, Integer.valueOf(timeOut));
	}
	
	public static int getTimeOut(SocketAddress addr, int defValue){
		Integer value = timeOuts.get(addr);
		if(value == null){
			return defValue;
		}
		return value;
	}
}
