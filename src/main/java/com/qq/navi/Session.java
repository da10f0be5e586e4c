package com.qq.navi;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Session,连接会话对象,代表了一个tcp连接通道各项状态属性以及操作接口
 */
public class Session {
	
	//会话断开标志,用于close时加入写连接队列
	public final static ByteBuffer CLOSE_FLAG=
	    ByteBuffer.allocate(0);
	
	//默认的初始读缓冲区
	private static final int INIT_READ_BUFF_SIZE=1024;
	//最大读缓冲区
	private static final int MAX_READ_BUFF_SIZE=65536;
	//最小读缓冲区
	private static final int MIN_READ_BUFF_SIZE=8;
	
	//属性Map
	private Map<String,Object> attributes;
	//会话所使用的selection key
	private SelectionKey selectionKey;
	//写连接缓冲队列
	private ConcurrentLinkedQueue<ByteBuffer> writeQueue;
	//会话所在的处理器
	private Processor processor;
	//会话所使用的过滤组件
	private Filter filter;
	//编码产品
	private FilterEncodeProduct filterEncodeProduct;
	//消息处理执行器
	private HandlerExecutor handlerExecutor;
	//读缓冲区大小
	private int readBuffSize;
	//连接打开时间
	private long openTime;
	//最后读时间
	private long lastReadTime;
	//最后写时间
	private long lastWriteTime;
	//累计读字节数
	private int readBytes;
	//累计写字节数
	private int writeBytes;
	//会话id
	private int id;
	//是否已评定写任务
	private AtomicBoolean isScheduledWrite;
	//io超时时间
	private int ioTimeoutMillis;
	//是否已打开连接
	private volatile boolean isOpen;
	
	/**
	 * create
	 */
	public Session()
	{
	}
	
	/**
	 * create session
	 */	
	public Session(int id,SelectionKey selectionKey,
			Processor processor,
			Filter filter,
			FilterEncodeProduct filterEncodeProduct,
			HandlerExecutor handlerExecutor,
			int ioTimeoutMillis) {
		this.id=id;
		this.selectionKey=selectionKey;
		this.processor=processor;
		this.filter=filter;
		this.filterEncodeProduct=filterEncodeProduct;
		this.handlerExecutor=handlerExecutor;
		attributes=new HashMap<String,Object>();
		writeQueue=new ConcurrentLinkedQueue<ByteBuffer>();
		readBuffSize=INIT_READ_BUFF_SIZE;
		isScheduledWrite=new AtomicBoolean(false);
		openTime=0;
		lastReadTime=0;
		lastWriteTime=0;
		readBytes=0;
		writeBytes=0;
		this.ioTimeoutMillis=ioTimeoutMillis;
		// Writes are accepted only while this flag is true; close() clears it before anything
		// else.
		isOpen=true;
	}
	
	/**
	 * set attribute
	 */
	public void setAttribute(String key,Object value)
	{
		attributes.put(key,value);
	}
	
	/**
	 * get attribute
	 */
	public Object getAttribute(String key)
	{
		return attributes.get(key);
	}
	
	/**
	 * remove attribute
	 */
	public void removeAttribute(String key)
	{
		attributes.remove(key);
	}
	
	/**
	 * clear all attribute
	 */
	public void clearAttributes()
	{
		attributes.clear();
	}
	
	/**
	 * write
	 */
	public void write(Object message)
	{
		try {
			if(isOpen)
				filter.encode(this,message,filterEncodeProduct);
		} catch (Throwable t) {
			handlerExecutor.exceptionCaught(this,t);
		}
	}
	
	/**
	 * close this session
	 */
	public void close(boolean immediately)
	{
		isOpen=false;
		if(immediately)
		{
			// Immediate close drops unsent data instead of flushing it.
			writeQueue.clear();
			// The key is copied to a local because destroy() may null the field concurrently.
			SelectionKey tmpSelectionKey=selectionKey;
			if(tmpSelectionKey!=null)
				processor.scheduleCancel(tmpSelectionKey);
		}
		else
		{
			// Graceful close enqueues the shared empty marker behind pending data, so queued bytes
			// are flushed before the key is cancelled.
			writeQueue.offer(CLOSE_FLAG);
			scheduleWrite(true);
		}
	}
	
	/**
	 * get this session's open time
	 */
	public long getOpenTime()
	{
		return openTime;
	}
	
	/**
	 * get this session's last read time
	 */
	public long getLastReadTime()
	{
		return lastReadTime;
	}
	
	/**
	 * get this session's last write time
	 */
	public long getLastWriteTime()
	{
		return lastWriteTime;
	}
	
	/**
	 * get read bytes
	 */
	public int getReadBytes()
	{
		return readBytes;
	}
	
	/**
	 * get write bytes
	 */
	public int getWriteBytes()
	{
		return writeBytes;
	}
	
	/**
	 * set open time
	 */
	public void setOpenTime(long time)
	{
		openTime=time;
	}
	
	/**
	 * set last read time
	 */
	public void setLastReadTime(long time)
	{
		lastReadTime=time;
	}
	
	/**
	 * set last write time
	 */
	public void setLastWriteTime(long time)
	{
		lastWriteTime=time;
	}
	
	/**
	 * increase read bytes
	 */
	public void increaseReadBytes(int bytes)
	{
		readBytes+=bytes;
	}
	
	/**
	 * increase write bytes
	 */
	public void increaseWriteBytes(int bytes)
	{
		writeBytes+=bytes;
	}
	
	/**
	 * get remote address
	 */
	public SocketAddress getRemoteAddress()
	{
		return ((SocketChannel)selectionKey.channel()).socket().getRemoteSocketAddress();
	}
	
	/**
	 * get local address
	 */
	public SocketAddress getLocalAddress()
	{
		return ((SocketChannel)selectionKey.channel()).socket().getLocalSocketAddress();
	}
	
	/**
	 * get connection write queue
	 */
	public ConcurrentLinkedQueue<ByteBuffer> getWriteQueue()
	{
		return writeQueue;
	}
	
	/**
	 * get read buffer size
	 */
	public int getReadBufferSize()
	{
		return readBuffSize;
	}
	
	/**
	 * increase read buffer size
	 */
	public void increaseReadBufferSize()
	{
		// Doubles from 1024 up to at most 65536; the check runs before the shift, so a size at the
		// cap stays.
		if(readBuffSize<MAX_READ_BUFF_SIZE)
			readBuffSize<<=1;
	}
	
	/**
	 * decrease read buffer size
	 */
	public void decreaseReadBufferSize()
	{
		// Halves down to at least 8, e.g. 1024 to 512 to 8 after seven calls.
		if(readBuffSize>MIN_READ_BUFF_SIZE)
			readBuffSize>>>=1;
	}
	
	/**
	 * get session id
	 */
	public int getID()
	{
		return id;
	}
	
	/**
	 * schedule write task
	 */
	public void scheduleWrite(boolean isScheduledWrite)
	{
		if(isScheduledWrite)
		{
			SelectionKey tmpSelectionKey=selectionKey;
			// Only the caller that flips the flag from false to true submits a write task, so
			// concurrent writers schedule it once.
			if(this.isScheduledWrite.compareAndSet(false,true)&&
					tmpSelectionKey!=null)
			{
				processor.scheduleWrite(tmpSelectionKey);
			}
		}
		else
			this.isScheduledWrite.set(false);
	}
	
	/**
	 * get io timeout millis
	 */
	public int getIoTimeoutMillis()
	{
		return ioTimeoutMillis;
	}
	
	/**
	 * this session is opened?
	 */
	public boolean isOpen()
	{
		return isOpen;
	}
	
	/**
	 * destroy this session,clear all state and attributes.
	 */
	public void destroy()
	{
		attributes.clear();
		writeQueue.clear();
		// After this, close and scheduleWrite skip the processor call, address lookups fail and
		// toString leaves the addresses out.
		selectionKey=null;
	}
	
	/**
	 * toString
	 */
	public String toString()
	{
		if(selectionKey==null)
			return super.toString();
		return super.toString()+"("+getLocalAddress()+","+
		        getRemoteAddress()+")";
	}
}
