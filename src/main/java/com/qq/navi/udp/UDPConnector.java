/*
 * Spreads outbound UDP connections over several selector-thread processors. The constructor builds
 * one processor per network thread; they share a single encode product, and a session-id generator
 * is created alongside them. The first connect call starts every processor with one shared handler
 * executor. Each connect then opens and connects a DatagramChannel, takes a new session id and
 * queues the channel on a processor chosen round-robin. The id is returned at once, before the
 * session exists. A failure is logged, the channel is closed and the error is rethrown through
 * raise.
 */
package com.qq.navi.udp;

import com.qq.navi.Filter;
import com.qq.navi.FilterEncodeProduct;
import com.qq.navi.Handler;
import com.qq.navi.HandlerExecutor;
import com.qq.navi.HandlerPseudoExecutor;
import com.qq.navi.SessionIdGenerator;

import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class UDPConnector {
	// 网络层线程数
	private UDPConnectorProcessor[] processors;
	/**
	 * Round-robin counter for picking a processor; it only grows, and the index is derived from it
	 * in connect.
	 */
	private AtomicInteger nextProcessorIndex;
	// 是否已经开启
	private AtomicBoolean isStarted;
	// 处理线程数
	private int handleThreads;
	// 上层处理
	private Handler handler;
	// 线程名称
	private final String threadName;
	// 上层处理线程
	private HandlerExecutor handlerExecutor;
	// 编码过程中的数据的集合
	private FilterEncodeProduct filterEncodeProduct;
	// sessionId的生成器
	private SessionIdGenerator sessionIdGenerator;

	/**
	 * 构造函数
	 * 
	 * @param threadName
	 *            线程名称
	 * @param filter
	 *            过滤器
	 * @param handler
	 *            数据处理
	 * @param netThreads
	 *            网络层线程数
	 * @param handleThreads
	 *            业务处理线程数
	 */
	public UDPConnector(String threadName, Filter filter, Handler handler,
			int netThreads, int handleThreads) {
		this.threadName = threadName;
		// Zero or a negative count falls back to the number of available processors.
		if (netThreads <= 0) {
			netThreads = Runtime.getRuntime().availableProcessors();
		}

		this.nextProcessorIndex = new AtomicInteger(0);
		isStarted = new AtomicBoolean(false);
		this.handleThreads = handleThreads;
		this.handler = handler;

		processors = new UDPConnectorProcessor[netThreads];
		filterEncodeProduct = new FilterEncodeProduct();
		sessionIdGenerator = new SessionIdGenerator();
		for (int i = 0; i < processors.length; i++) {
			try {
				processors[i] = new UDPConnectorProcessor(threadName
						+ "-UDPConnectorProcessor-" + i, filter, handler,
						filterEncodeProduct);
			} catch (Throwable t) {
				Logger.log("create processor error", t);
				// processors[i] is still null here: the original error leaves the constructor.
				com.qq.navi.Exception.raise(t);
			}
		}
	}

	/**
	 * Read on every connect, so a replacement applies to later connects only.
	 */
	public void setSessionIdGenerator(SessionIdGenerator sessionIdGenerator) {
		this.sessionIdGenerator = sessionIdGenerator;
	}

	/**
	 * 启动模块
	 */
	private void start() {
		// Fast path without locking once started; the second check under the lock means only one
		// caller builds the executor and starts the threads, since a Thread can be started only
		// once.
		if (isStarted.get()) {
			return;
		}

		synchronized (isStarted) {
			if (isStarted.get()) {
				return;
			}
			// A handleThreads of zero or more builds a HandlerExecutor with that many threads; a
			// negative value selects HandlerPseudoExecutor instead.
			handlerExecutor = (handleThreads >= 0) ? new HandlerExecutor(
					threadName + "-UDPHandlerExecutor", handleThreads, handler)
					: new HandlerPseudoExecutor(handler);

			for (int i = 0; i < processors.length; i++) {
				processors[i].start(handlerExecutor);
			}
			// Set only after every processor is started, so a caller taking the fast path never
			// sees an unstarted processor.
			isStarted.set(true);
		}

	}

	/**
	 * 创建一个新的DatagramChannel
	 * 
	 * @return
	 * @throws Throwable
	 */
	private DatagramChannel newDatagramChannel() throws Throwable {
		DatagramChannel dc = DatagramChannel.open();
		Config.DefaultConfig.configDatagramChannel(dc);
		return dc;
	}

	/**
	 * 进行连接操作
	 * 
	 * @param remote
	 *            远程地址
	 * @param sessionTimeOut
	 *            会话超时
	 * @return
	 */
	public int connect(SocketAddress remote, int sessionTimeOut) {
		// Stays 0 unless newSessionId is reached.
		int sessionId = 0;
		DatagramChannel dc = null;
		try {
			start();
			dc = newDatagramChannel();
			dc.connect(remote);
			// The mask keeps the counter in 0..1023, so the index stays non-negative after int
			// overflow. Example with 4 processors: counter 5 gives 5 & 1023 = 5, then 5 % 4 = 1.
			UDPProcessor processor = processors[(nextProcessorIndex
					.getAndIncrement() & 1023)
					% processors.length];
			sessionId = sessionIdGenerator.newSessionId();
			// Registration runs later on the processor's own thread; this call only queues the
			// channel.
			processor.scheduleConnect(dc, remote, sessionTimeOut, sessionId);
		} catch (Throwable t) {
			Logger.log("connect error|" + remote, t);
			// Closes a channel opened before the failure, so a failed connect keeps no socket
			// open.
			if (dc != null) {
				try { dc.close(); } catch (Throwable tt) { Logger.log("close error|" + dc, tt); }
			}
			com.qq.navi.Exception.raise(t);
		}
		return sessionId;
	}
}
