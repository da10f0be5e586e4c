package com.qq.navi;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * Session Synchronizer
 */
public class SessionSynchronizer {
	
	private static final long MAX_TIMEOUT=Long.MAX_VALUE;
	
	private static final int DEFAULT_CAPACITY=1024;
		
	private long timeout;
	
	private int capacity;
	
	private SynchronousQueue<Session>[] array;
	
	/**
	 * create
	 */
	public SessionSynchronizer()
	{
		this(MAX_TIMEOUT,DEFAULT_CAPACITY);
	}
		
	/**
	 * constructor
	 */
	public SessionSynchronizer(long timeout)
	{
		this(timeout,DEFAULT_CAPACITY);
	}
	
	/**
	 * constructor
	 */
	public SessionSynchronizer(long timeout,int capacity)
	{
		this.timeout=timeout;
		// Capacity is rounded up to a power of two, minimum 2, so id&(capacity-1) selects a slot;
		// 1000 becomes 1024.
		int n=2;
		while (n<capacity) n<<=1;
		this.capacity=n;
		this.array=new SynchronousQueue[this.capacity];
		for(int i=0;i<this.capacity;i++)
			this.array[i]=new SynchronousQueue<Session>();
	}
	
	/**
	 * get
	 */
	public Session get(int sessionId)
	{
		Session obj=null;
		try
		{
			// Blocks until a matching put or the timeout; returns null on timeout or interruption,
			// the latter with the thread's interrupt status set again.
			obj=array[sessionId&(capacity-1)].poll(
					timeout,TimeUnit.MILLISECONDS);
		}
		catch(InterruptedException e) { Thread.currentThread().interrupt(); }
		catch(Throwable t) { }
		return obj;
	}
	
	/**
	 * put
	 */
	public void put(Session session)
	{
		try
		{
			boolean ok=array[session.getID()&(capacity-1)].offer(
					session,
					timeout,
					TimeUnit.MILLISECONDS);
			// If no taker arrives in time the session is closed immediately.
			if(!ok)
			{
				session.close(true);
			}
		}
		catch(InterruptedException e)
		{
			// Not handed over: closed as on timeout, and the interrupt status is set again.
			session.close(true);
			Thread.currentThread().interrupt();
		}
		catch(Throwable t) { }
	}
}
