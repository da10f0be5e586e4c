/*
 * Holds the state of one connected UDP peer bound to a single selection key. That state is the id,
 * addresses, timeout, attributes and a concurrent queue of outgoing buffers that the processor
 * drains. write passes objects to the filter's encode step, and failures go to the handler
 * executor instead of the caller. An atomic ready flag stops the session from entering the
 * processor's flush queue twice. Closing is either immediate (clear the queues, cancel the key) or
 * graceful (queue a marker so earlier data goes out before the processor cancels). Expiry compares
 * the last access time with the timeout.
 */
package com.qq.navi.udp;

import com.qq.navi.Filter;
import com.qq.navi.FilterEncodeProduct;
import com.qq.navi.HandlerExecutor;
import com.qq.navi.Session;
import com.qq.sim.Millis100TimeProvider;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class UDPSession extends Session implements Expirable {
	/**
	 * Zero-length buffer shared by all sessions as a close marker. The processor detects it by
	 * identity and never sends it.
	 */
	public final static ByteBuffer CLOSE_FLAG_DATA = ByteBuffer.allocate(0);
	private final int id; // session的ID
	/**
	 * Updated on both reads and sends, so getLastReadTime and getLastWriteTime return the same
	 * value.
	 */
	private long lastAccessTime; // 上次的访问时间
	private final LinkedHashMap<String, Object> attrs;
	/**
	 * True while the session is waiting in the processor's flush queue.
	 */
	private AtomicBoolean isReadyWrite; // 是否准备好写操作
	private final int timeOut; // session的超时时间
	private final ConcurrentLinkedQueue<ByteBuffer> writeQueue; // 写入缓冲
	private volatile SelectionKey selectionKey; // 对应的DatagramChannel在selector中注册的selectionkey
	private final SocketAddress remoteAddress; // 远程地址
	private final SocketAddress localAddress; // 本地地址
	private FilterEncodeProduct filterEncodeProduct;
	private volatile boolean isClosed; // 是否已经关闭
	private Filter filter;
	private UDPProcessor processor;
	private HandlerExecutor handlerExecutor;

	/**
	 * 构造函数
	 * 
	 * @param sessionId
	 * @param remoteAddress
	 * @param localAddress
	 * @param timeOut
	 * @param selectionKey
	 * @param filter
	 * @param filterEncodeProduct
	 * @param processor
	 * @param handlerExecutor
	 */
	public UDPSession(int sessionId, SocketAddress remoteAddress,
			SocketAddress localAddress, int timeOut,
			SelectionKey selectionKey, Filter filter,
			FilterEncodeProduct filterEncodeProduct, UDPProcessor processor,
			HandlerExecutor handlerExecutor) {
		this.id = sessionId;
		long now = Millis100TimeProvider.INSTANCE.currentTimeMillis();
		this.lastAccessTime = now;
		this.attrs = new LinkedHashMap<String, Object>();
		this.isReadyWrite = new AtomicBoolean(false);
		this.writeQueue = new ConcurrentLinkedQueue<ByteBuffer>();
		this.timeOut = timeOut;
		this.remoteAddress = remoteAddress;
		this.localAddress = localAddress;
		this.selectionKey = selectionKey;
		this.filter = filter;
		this.isClosed = false;
		this.filterEncodeProduct = filterEncodeProduct;
		this.processor = processor;
		this.handlerExecutor = handlerExecutor;
	}

	/**
	 * 获取sessionID
	 */
	@Override
	public int getID() {
		return this.id;
	}

	/**
	 * 设置selectionKey
	 */
	public void setKey(SelectionKey key) {
		this.selectionKey = key;
	}

	/**
	 * 是否已经打开
	 */
	@Override
	public boolean isOpen() {
		return (!this.isClosed);
	}

	/**
	 * 设置最后一次的访问时间
	 * 
	 * @param time
	 */
	public void setLastAccessTime(long time) {
		this.lastAccessTime = time;
	}

	@Override
	public long getLastReadTime() {
		return this.lastAccessTime;
	}

	/**
	 * 获取最后一次的写时间
	 */
	@Override
	public long getLastWriteTime() {
		return this.lastAccessTime;
	}

	/**
	 * 获取SelectionKey
	 * 
	 * @return
	 */
	public SelectionKey getSelectionKey() {
		return this.selectionKey;
	}

	@Override
	public boolean isExpired() {
		long now = Millis100TimeProvider.INSTANCE.currentTimeMillis();

		// Example: timeout 30000, last access 1000, now 31001 gives 30001 > 30000, so the session
		// is expired. A closed session is always expired.
		return ((now - this.lastAccessTime > this.timeOut) || (this.isClosed));
	}

	@Override
	public SocketAddress getRemoteAddress() {
		return this.remoteAddress;
	}

	@Override
	public SocketAddress getLocalAddress() {
		return this.localAddress;
	}

	@Override
	public void setAttribute(String attrName, Object value) {
		attrs.put(attrName, value);
	}

	@Override
	public Object getAttribute(String attrName) {
		return attrs.get(attrName);
	}

	@Override
	public void removeAttribute(String attrName) {
		attrs.remove(attrName);
	}

	@Override
	public void clearAttributes() {
		attrs.clear();
	}

	/**
	 * 为写做准备
	 * 
	 * @param isReadyWrite
	 * @return
	 */
	public boolean scheduleForReadyWrite(boolean isReadyWrite) {
		if (isReadyWrite) {
			// Passing true succeeds only on the false-to-true change; passing false always clears
			// the flag and returns true.
			return (this.isReadyWrite.compareAndSet(false, true));
		}
		this.isReadyWrite.set(false);
		return true;
	}

	/**
	 * 是否准备好写
	 * 
	 * @return
	 */
	public boolean isReadyForWrite() {
		return this.isReadyWrite.get();
	}

	/**
	 * 获取写队列
	 */
	@Override
	public ConcurrentLinkedQueue<ByteBuffer> getWriteQueue() {
		return this.writeQueue;
	}

	/**
	 * 写操作
	 */
	@Override
	public void write(Object obj) {
		try {
			if (isClosed) {
				// Once closed, every later write is rejected and reported to exceptionCaught;
				// nothing is thrown to the caller.
				throw new Exception("session is closed");
			}
			filter.encode(this, obj, this.filterEncodeProduct);
		} catch (Throwable e) {
			handlerExecutor.exceptionCaught(this, e);
		}
	}

	@Override
	public void destroy() {
		try {
			attrs.clear();

			// Drops buffers that were queued but never sent.
			writeQueue.clear();
		} catch (Throwable t) {
			Logger.log("session destroy error", t);
		}
	}

	/**
	 * 关闭
	 */
	@Override
	public void close(boolean isImmedately) {
		// Checked and set under the lock, so only one of two racing threads fires sessionClosed.
		synchronized (this) {
			if (isClosed) {
				return;
			}
			isClosed = true;
		}
		// Called outside the lock, and only by the thread that set isClosed.
		handlerExecutor.sessionClosed(this);
		if (isImmedately) {
			destroy();
			processor.scheduleCancel(this);
		} else {
			// The marker goes behind all data queued earlier, so that data is sent before the
			// processor reaches the marker and cancels the key.
			this.writeQueue.offer(CLOSE_FLAG_DATA);

			this.processor.scheduleWrite(this);
		}
	}

	/**
	 * 设置是否对写事件感兴趣
	 * 
	 * @param isIntrestInWrite
	 */
	public void setIntrestInWrite(boolean isIntrestInWrite) {
		// A cancelled key would throw on interestOps, so the call is ignored once the key is
		// invalid.
		if (!this.selectionKey.isValid()) {
			return;
		}
		if (isIntrestInWrite) {
			this.selectionKey.interestOps(this.selectionKey.interestOps() | SelectionKey.OP_WRITE);
		} else {
			this.selectionKey
					.interestOps(this.selectionKey.interestOps() & ~SelectionKey.OP_WRITE);
		}
	}

	public Filter getFilter() {
		return this.filter;
	}

	@Override
	public void scheduleWrite(boolean isScheduledWrite) {
		processor.scheduleWrite(this);
	}

	@Override
	public String toString() {
		return getClass().getName() + "@" + Integer.toHexString(hashCode())
				+ "(" + getLocalAddress() + "," + getRemoteAddress() + ")";
	}
}
