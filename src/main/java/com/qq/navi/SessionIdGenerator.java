package com.qq.navi;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Session id Generator
 */
public class SessionIdGenerator {
	
	//id计数器
	private AtomicInteger generator=new AtomicInteger(0);
	
	/**
	 * new session id
	 */
	public int newSessionId()
	{
		// Ids start at 0 and wrap to negative after Integer.MAX_VALUE.
		return generator.getAndIncrement();
	}
}
