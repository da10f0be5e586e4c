/*
 * Static helpers that write UDP-layer messages, with or without a throwable, at info level.
 */
package com.qq.navi.udp;

public abstract class Logger {

	private static final com.qq.jutil.j4log.Logger LOGGER = com.qq.jutil.j4log.Logger.getLogger("UDPNavi");

	public static void log(String msg){
		LOGGER.info(msg);
	}

	public static void log(String msg, Throwable t){
		LOGGER.info(msg, t);
	}
}
