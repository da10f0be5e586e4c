/*
 * Opens outbound TCP connections and hands each socket to one of several Processor objects, chosen
 * by session id. The processors, filter products and handler executor are built once, lazily, by
 * init on the first connect. That call runs under double-checked locking on the volatile started
 * flag. connect blocks until the socket connects or its timeout ends. The generated-id overload
 * returns the new session id so the caller can refer to the session.
 */
package com.qq.navi;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

/**
 * Connector,负责发起连接.
 * 
 * 
 */
public class Connector {

	protected static final int DEFAULT_IO_TIMEOUT_MILLIS = 30 * 1000;

	protected Processor[] processors;

	protected volatile boolean started = false;

	protected SessionIdGenerator sessionIdGenerator;

	protected String name;

	private Filter filter;

	protected Handler handler;

	protected int netThreads;

	protected int handleThreads;

	public Connector(String name, Filter filter, Handler handler, int netThreads, int handleThreads) {
		super();

		this.name = name;
		this.filter = filter;
		this.handler = handler;
		this.netThreads = netThreads;
		this.handleThreads = handleThreads;
		sessionIdGenerator = new SessionIdGenerator();
	}

	/**
	 * Replaces the source of ids used by the two-argument connect; ids already handed out are not
	 * affected.
	 */
	public void setSessionIdGenerator(SessionIdGenerator sessionIdGenerator) {
		this.sessionIdGenerator = sessionIdGenerator;
	}

	public int connect(InetSocketAddress connectAddress, int ioTimeoutMillis) {
		int sessionId = sessionIdGenerator.newSessionId();
		connect(connectAddress, ioTimeoutMillis, sessionId);
		return sessionId;
	}

	/**
	 * Lets the caller choose the session id, which also picks the processor; a failure closes the
	 * socket and is passed on through Exception.raise.
	 */
	public void connect(InetSocketAddress connectAddress, int ioTimeoutMillis, int sessionId) {
		init();

		SocketChannel sc = null;
		try {
			sc = SocketChannel.open();
			// A blocking connect; a timeout of 0 or less waits up to 30000 ms.
			sc.socket().connect(connectAddress,
					ioTimeoutMillis > 0 ? ioTimeoutMillis : DEFAULT_IO_TIMEOUT_MILLIS);

			// With 4 processors, session id 6 goes to processor 2.
			int processorNum = Math.abs(sessionId) % processors.length;

			// Here only 0 maps to the default, so a negative timeout is used as 30000 for the
			// connect but is passed unchanged to the processor.
			processors[processorNum].scheduleRegister(sc, sessionId,
					ioTimeoutMillis != 0 ? ioTimeoutMillis : DEFAULT_IO_TIMEOUT_MILLIS);

		} catch (Throwable t) {
			Logger.log("connector connect error, addr=" + connectAddress, t);
			if (sc != null) {
				try {
					sc.close();
				} catch (Throwable tt) {
					Logger.log("connector close error", tt);
				}
			}
			Exception.raise(t);
		}
	}

	/**
	 * Safe to call on every connect: after the first call, only the volatile read of started runs.
	 */
	protected void init() {
		if (!started) {
			synchronized (this) {
				if (!started) {
					HandlerExecutor handlerExecutor = null;

					if (this.handleThreads >= 0) {
						handlerExecutor = new HandlerExecutor(this.name, this.handleThreads,
								handler);
					} else {
						handlerExecutor = new HandlerPseudoExecutor(handler);
					}

					FilterEncodeProduct filterEncodeProduct = new FilterEncodeProduct();
					FilterDecodeProduct filterDecodeProduct = new FilterDecodeProduct(
							handlerExecutor);

					int processorCount = this.netThreads > 0 ? this.netThreads : Runtime
							.getRuntime().availableProcessors() + 1;

					processors = new Processor[processorCount];

					for (int i = 0; i < processorCount; ++i) {
						processors[i] = new Processor(this.name, this.filter,
								filterEncodeProduct, filterDecodeProduct, handlerExecutor, i);
					}

					// Set last, and volatile, so other threads never see started true with processors
					// still null.
					started = true;
				}
			}
		}
	}
}
