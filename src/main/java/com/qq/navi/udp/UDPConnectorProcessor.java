/*
 * Runs one selector thread that owns the DatagramChannels of its sessions. Other threads reach it
 * only through three concurrent queues (new connections, sessions to flush, sessions to cancel)
 * and selector.wakeup. Each loop pass selects with a 100 ms limit, registers queued channels,
 * decodes readable datagrams through the filter, queues writable sessions, flushes write queues
 * under a byte budget, then cancels keys. Closing channels is handed to ChannelCloser threads.
 * start(HandlerExecutor) must come before the loop runs, because it sets the executor and the
 * decode product that read uses.
 */
package com.qq.navi.udp;

import com.qq.navi.Filter;
import com.qq.navi.FilterDecodeProduct;
import com.qq.navi.FilterEncodeProduct;
import com.qq.navi.Handler;
import com.qq.navi.HandlerExecutor;
import com.qq.sim.Millis100TimeProvider;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UDPConnectorProcessor extends Thread implements UDPProcessor {
	// 选择器最长等待时间
	private final static int SELECT_WAIT_TIME = 100;
	// 需要进行刷写的会话列表
	private ConcurrentLinkedQueue<UDPSession> flushSessions;
	// 需要进行链接操作的会话
	private ConcurrentLinkedQueue<Quin<DatagramChannel, SocketAddress, SocketAddress, Integer, Integer>> toRegist;
	// 需要进行关闭操作的会话
	private ConcurrentLinkedQueue<UDPSession> toCancel;
	// 选择器
	private Selector selector;
	// 输出数据结构体
	private FilterEncodeProduct filterEncodeProduct;
	// 输入数据结构体
	private FilterDecodeProduct filterDecodeProduct;
	// 过滤器
	private Filter filter;
	// 处理线程
	protected volatile HandlerExecutor handlerExecutor;
	// 用于处理DatagramChannel关闭操作线程
	private final ChannelCloser[] channelClosers;
	/**
	 * With one closer, the index math in doCancel always picks slot 0.
	 */
	private int CLOSER_COUNT = 1;
	/**
	 * Touched only by doCancel, which runs only on the selector thread through cancel().
	 */
	private int nextCloserIndex = 0;

	/**
	 * 构造函数
	 * 
	 * @param threadName
	 *            线程名称
	 * @param filter
	 *            过滤器
	 * @param handler
	 *            数据处理
	 * @param filterEncodeProduct
	 *            输出数据结构体
	 * @throws IOException
	 */
	public UDPConnectorProcessor(String threadName, Filter filter,
			Handler handler, FilterEncodeProduct filterEncodeProduct)
			throws IOException {
		super(threadName);
		channelClosers = new ChannelCloser[CLOSER_COUNT];
		for (int i = 0; i < channelClosers.length; i++) {
			channelClosers[i] = new ChannelCloser(threadName + "-" + i);
		}

		try {
			flushSessions = new ConcurrentLinkedQueue<UDPSession>();
			toCancel = new ConcurrentLinkedQueue<UDPSession>();
			toRegist = new ConcurrentLinkedQueue<Quin<DatagramChannel, SocketAddress, SocketAddress, Integer, Integer>>();
			selector = Selector.open();
			this.filterEncodeProduct = filterEncodeProduct;
			this.filter = filter;
			// Stays null until start(HandlerExecutor) supplies the executor.
			handlerExecutor = null;
		} catch (Throwable t) {
			Logger.log("create UDPConnectorProcessor error", t);
			close();
			com.qq.navi.Exception.raise(t);
		}
	}

	/**
	 * 用于处理DatagramChannel关闭操作的线程
	 * 
	 */
	private class ChannelCloser extends Thread {
		private LinkedBlockingQueue<UDPSession> toClose = new LinkedBlockingQueue<UDPSession>();

		public ChannelCloser(String namePrefix) {
			super(namePrefix + "-ChannelIniter");
		}

		@Override
		public void run() {
			UDPSession ss = null;
			// Never exits. An interrupt from addClosingSession cuts the 100 ms sleep short, so the
			// queue is drained again at once.
			while (true) {
				try {
					while ((ss = toClose.poll()) != null) {
						closeSession(ss);
					}
					Thread.sleep(100L);
				} catch (InterruptedException e) {
				} catch (Throwable t) {
					Logger.log("ChannelIniter run error", t);
				}

			}

		}

		public void addClosingSession(UDPSession ss) {
			// Interrupts only on an empty-to-non-empty change. If the closer is not sleeping, the
			// interrupt flag stays set and its next sleep ends at once.
			boolean isEmpty = toClose.isEmpty();
			toClose.offer(ss);
			if (isEmpty) {
				interrupt();
			}
		}

		private void closeSession(UDPSession ss) {
			try {
				// close(true) returns early for a session that is already closed. Detaching makes
				// any stale key carry no session, which read reports as an error.
				ss.close(true);
				ss.getSelectionKey().attach(null);
				ss.getSelectionKey().channel().close();
			} catch (Throwable t) {
				Logger.log("close session error", t);
			}
		}
	}

	/**
	 * 用于取消session
	 */
	@Override
	public void scheduleCancel(UDPSession ss) {
		// Callable from any thread and only enqueues. There is no wakeup, so the key is cancelled
		// at the end of the current or next loop pass.
		toCancel.offer(ss);
	}

	/**
	 * 关闭操作
	 */
	private void cancel() {
		UDPSession ss = null;
		while ((ss = toCancel.poll()) != null) {
			doCancel(ss);
		}
	}

	/**
	 * 取消操作
	 * 
	 * @param ss
	 */
	private void doCancel(UDPSession ss) {
		try {
			// Cancel must run on the selector thread, which owns the key; the channel itself is
			// closed later by a closer.
			ss.getSelectionKey().cancel();
			// The counter is masked and then reduced modulo the closer count. With one closer
			// every value maps to slot 0.
			channelClosers[(++nextCloserIndex & 1023) % channelClosers.length]
					.addClosingSession(ss);
		} catch (Throwable t) {
			Logger.log("close session error", t);
		}
	}

	/**
	 * 进行连接操作
	 */
	private void regist() {
		Quin<DatagramChannel, SocketAddress, SocketAddress, Integer, Integer> ty = null;
		// Drains every pending connection in this pass.
		while ((ty = toRegist.poll()) != null) {
			doConnect(ty.first, ty.second, ty.third, ty.forth.intValue(),
					ty.fifth.intValue());
		}
	}

	/**
	 * 注册，创建session
	 * 
	 * @param dc
	 * @param remote
	 * @param local
	 * @param sessionTimeout
	 * @param sessionId
	 * 
	 */
	private void doConnect(DatagramChannel dc, SocketAddress remote,
			SocketAddress local, int sessionTimeout, int sessionId) {
		try {
			// Write interest is added later only when a send stalls.
			SelectionKey key = dc.register(this.selector, SelectionKey.OP_READ);
			UDPSession ss = new UDPSession(sessionId, remote, local,
					sessionTimeout, key, this.filter, this.filterEncodeProduct,
					this, handlerExecutor);
			key.attach(ss);
			// Notified after attach, so handlers see a session whose key already carries it.
			handlerExecutor.sessionOpened(ss);
		} catch (Throwable t) {
			// On failure the channel is closed and no session exists for the id that connect
			// already returned.
			try {
				dc.close();
				Logger.log("connect " + remote + " error", t);
			} catch (Throwable tt) {
				Logger.log("connect " + remote + " error", tt);
			}
		}
	}

	@Override
	public void start(HandlerExecutor handlerExecutor) {
		// The executor and decode product are assigned before Thread.start, so the loop thread
		// sees them.
		this.handlerExecutor = handlerExecutor;
		this.filterDecodeProduct = new FilterDecodeProduct(this.handlerExecutor);
		for (int i = 0; i < channelClosers.length; i++) {
			channelClosers[i].start();
		}
		super.start();
	}

	@Override
	public void close() {
		try {
			// Closing the selector ends the run loop, whose condition is selector.isOpen().
			flushSessions.clear();
			toRegist.clear();
			selector.close();
		} catch (Throwable t) {
			Logger.log("processor destory error", t);
		}
	}

	private void flushSessions() {
		// The first queued session is remembered. If it comes back later in the same pass it was
		// re-queued meanwhile, and the pass stops there.
		UDPSession firstSession = this.flushSessions.peek();
		UDPSession ss = null;
		int writeLen = 0;
		int totalWriteLen = 0;
		boolean isFirst = true;
		try {
			long now = Millis100TimeProvider.INSTANCE.currentTimeMillis();
			while ((ss = this.flushSessions.poll()) != null) {
				// The ready flag is cleared first, so a scheduleWrite arriving during this write
				// can queue the session again.
				ss.scheduleForReadyWrite(false);

				if ((ss == firstSession) && (!isFirst)) {
					isFirst = true;
					// It was queued again during this pass: it goes back for the next pass.
					scheduleWrite(ss);
					return;
				}

				ss.setIntrestInWrite(false);

				// A closed session is queued for cancel but still gets this write attempt;
				// cancel() runs after the flush in the same pass.
				if (!ss.isOpen()) {
					scheduleCancel(ss);
				}

				writeLen = write(ss, now);
				if (isFirst) {
					isFirst = false;
				}
				// -1 means the close marker was reached; nothing is counted toward the budget.
				if (writeLen < 0) {
					continue;
				}
				totalWriteLen += writeLen;
				// Zero bytes means the send buffer is full. OP_WRITE lets the selector report the
				// key again, and any later sessions stay queued for the next pass.
				if (writeLen == 0) {
					ss.setIntrestInWrite(true);
					return;
				}
				// Byte budget per pass. Example with a limit of 1000: datagrams of 600 and then
				// 500 reach a total of 1100 ≥ 1000, so the pass stops and the rest wait.
				if (totalWriteLen >= Config.DefaultConfig.getMaxSumSendLen()) {
					ss.setIntrestInWrite(true);
					return;
				}
			}
		} catch (Throwable t) {
			this.handlerExecutor.exceptionCaught(ss, t);
		}
	}

	/**
	 * 写操作
	 * 
	 * @param ss
	 * @param now
	 * @return
	 */
	private int write(UDPSession ss, long now) {
		// Sends at most one queued buffer. Returns the bytes sent, 0 if nothing went out or the
		// queue was empty, and -1 at the close marker.
		int writeLen = 0;
		try {
			ss.setIntrestInWrite(false);
			ConcurrentLinkedQueue<ByteBuffer> writeData = ss.getWriteQueue();
			DatagramChannel dc = (DatagramChannel) ss.getSelectionKey()
					.channel();

			ByteBuffer bb = null;

			bb = writeData.peek();
			// Compared by identity with the shared marker. The marker is left at the head, so a
			// later call finds it again.
			if (bb == UDPSession.CLOSE_FLAG_DATA) {
				scheduleCancel(ss);
				return -1;
			}
			if (bb != null) {
				writeLen = dc.write(bb);
				// A datagram write sends all of the buffer or none of it, so the buffer is removed
				// only after a send above zero. A zero result keeps it for a retry.
				if (writeLen > 0) {
					writeData.poll();
				}
				if (writeLen == 0) {
					ss.setIntrestInWrite(true);
				} else {
					ss.setLastAccessTime(now);
				}
			}
		} catch (Throwable t) {
			// Any send failure closes the session immediately, which queues its cancel.
			ss.close(true);
			this.handlerExecutor.exceptionCaught(ss, t);
		}
		// While data remains, OP_WRITE stays on, so the selector reports the key and run queues
		// the session again.
		if (!ss.getWriteQueue().isEmpty()) {
			ss.setIntrestInWrite(true);
		}
		return writeLen;
	}

	/**
	 * 读操作
	 * 
	 * @param key
	 * @param now
	 */
	private void read(SelectionKey key, long now) {
		UDPSession ss = null;
		try {
			DatagramChannel dc = (DatagramChannel) key.channel();
			ss = (UDPSession) key.attachment();
			if (ss == null) {
				throw new Exception("key is not attach session");
			}
			// A new buffer of MTU size for each read. Per DatagramChannel semantics, bytes of a
			// longer datagram beyond the buffer are discarded.
			ByteBuffer bb = ByteBuffer
					.allocate(Config.DefaultConfig.getMTU());

			int readLen = dc.read(bb);
			if (readLen < 0) {
				Logger.log("read " + readLen);
				// Graceful close: the close marker goes behind any data still queued.
				ss.close(false);
			}
			if (readLen > 0) {
				bb.flip();
				// The access time moves only when a datagram with data arrived.
				filter.decode(ss, bb, this.filterDecodeProduct);
				ss.setLastAccessTime(now);
			}
		} catch (Throwable t) {
			if (ss != null) {
				ss.close(true);
				this.handlerExecutor.exceptionCaught(ss, t);
			}
		}
	}

	@Override
	public void run() {
		long now = 0L;
		while (this.selector.isOpen()) {
			try {
				// The 100 ms limit bounds how long queued cancels, which send no wakeup, can wait.
				int eventCount = this.selector.select(SELECT_WAIT_TIME);
				// Runs on every pass, including timeouts, so a connection queued just after a
				// wakeup is still registered.
				regist();
				if (eventCount > 0) {
					Iterator<SelectionKey> itor = this.selector.selectedKeys()
							.iterator();
					// One timestamp is shared by every key in the batch.
					now = Millis100TimeProvider.INSTANCE.currentTimeMillis();

					SelectionKey key = null;

					while (itor.hasNext()) {
						key = itor.next();
						if (key.isValid() && key.isReadable()) {
							read(key, now);
						}
						if (key.isValid() && key.isWritable()) {
							// Writable keys are not written here; the session is queued and sent
							// by flushSessions later in the same pass.
							scheduleWrite((UDPSession) key.attachment());
						}
						// Removal from the selected set is required, or the key would be reported
						// again by the next select.
						itor.remove();
					}
				}
				flushSessions();
				// Runs after the flush, so sessions that reached their close marker are cancelled
				// in the same pass.
				cancel();
			} catch (Throwable t) {
				Logger.log("UDPConnector run error", t);
			}
		}
	}

	@Override
	public boolean scheduleWrite(UDPSession session) {
		// Only the false-to-true change of the ready flag enqueues, so a session sits in
		// flushSessions at most once. The wakeup makes the flush happen without waiting for the
		// select limit.
		if (session.scheduleForReadyWrite(true)) {
			flushSessions.offer(session);
			this.selector.wakeup();
			return true;
		}
		return false;
	}

	@Override
	public int scheduleConnect(DatagramChannel dc, SocketAddress remote,
			int sessionTimeOut, int sessionId) {
		// Wakes the selector only when the queue was empty; later offers are picked up by the same
		// pending drain.
		boolean isEmpty = toRegist.isEmpty();
		toRegist.offer(new Quin<DatagramChannel, SocketAddress, SocketAddress, Integer, Integer>(
				dc, remote, dc.socket().getLocalSocketAddress(),
				Integer.valueOf(sessionTimeOut), Integer.valueOf(sessionId)));
		if (isEmpty) {
			this.selector.wakeup();
		}
		return 0;
	}
}
