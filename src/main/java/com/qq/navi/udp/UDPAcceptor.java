/*
 * Server side of the UDP layer. It builds a fixed set of processor threads and binds each
 * requested address to a non-blocking datagram channel, registered with one processor in
 * round-robin order. start then launches every processor with one shared handler executor. Binding
 * after start, starting twice and binding the same address twice all raise an error.
 */
package com.qq.navi.udp;

import com.qq.navi.Filter;
import com.qq.navi.Handler;
import com.qq.navi.HandlerExecutor;
import com.qq.navi.HandlerPseudoExecutor;

import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class UDPAcceptor {

	private UDPAcceptorProcessor[] processors;
	private AtomicInteger nextProcessorIndex;
	private HashSet<SocketAddress> boundAddrs;
	private AtomicBoolean isStarted;
	private int handleThreads;
	private Handler handler;
	private final String threadName;

	public UDPAcceptor(String threadName, Filter filter, Handler handler, int netThreads, int handleThreads) {
		if(netThreads <= 0){
			// Zero or negative means one thread per available processor plus one, for example 9 on
			// an 8-processor machine.
			netThreads = Runtime.getRuntime().availableProcessors() + 1;
		}
		nextProcessorIndex = new AtomicInteger(0);
		boundAddrs = new HashSet<SocketAddress>();
		isStarted = new AtomicBoolean(false);
		this.handleThreads = handleThreads;
		this.handler = handler;
		this.threadName = threadName;
		processors = new UDPAcceptorProcessor[netThreads];
		for(int i = 0 ; i <processors.length ; i++){
			try {
				processors[i] = new UDPAcceptorProcessor(threadName + "-UDPAcceptorProcessor-" + i, filter, handler);
			} catch (Throwable t) {
				Logger.log("create processor error", t);
				// The slot is still null if the constructor threw: the original error leaves the
				// constructor.
				com.qq.navi.Exception.raise(t);
			} 
		}
	}

	public UDPAcceptor setCallBack(UDPAcceptedCallBack callBack){
		// Null is ignored, and the same callback instance is given to every processor.
		if(callBack != null){
			for (int i = 0; i < processors.length; i++) {
				processors[i].setCallBack(callBack);
			}
		}
		return this;
	}

	public void start(){
		if(isStarted.get()){
			com.qq.navi.Exception.raise("start error|Acceptor is started, can't be started twice");
		}
		isStarted.set(true);
		HandlerExecutor handlerExecutor;
		// Zero or more handle threads gives a HandlerExecutor; only a negative count picks
		// HandlerPseudoExecutor.
		if(handleThreads >= 0)
			handlerExecutor = new HandlerExecutor(threadName + "-UDPHandlerExecutor", handleThreads, handler);
		else 
			handlerExecutor = new HandlerPseudoExecutor(handler);
		for(int i = 0 ; i <processors.length ; i++){
			processors[i].start(handlerExecutor);
		}
	}

	public synchronized boolean bind(SocketAddress addr, int timeOut){
		// The default receive buffer is the MTU times 1024: 4096 × 1024 = 4,194,304 bytes.
		return bind(addr, timeOut, Config.DefaultConfig.getMTU() * 1024);
	}
	
	public synchronized boolean bind(SocketAddress addr, int timeOut, int receiveBufferSize){

		if(boundAddrs.contains(addr)){
			Logger.log("bind address error|" + addr + " is bound!!");
			com.qq.navi.Exception.raise("bind address error|" + addr + " is bound!!");
		}

		if(isStarted.get()){
			Logger.log("start error|Acceptor is started, can't bind " + addr + ", please bind before start");
			com.qq.navi.Exception.raise("start error|Acceptor is started, can't bind " + addr + ", please bind before start");
		}

		DatagramChannel dc = null;
		SelectionKey key = null;
		try {
			dc = DatagramChannel.open();
			dc.socket().bind(addr);
			// The size goes into the shared DefaultConfig, so it also applies to every channel
			// configured later, including the reconfiguration done in the processor's read.
			Config.DefaultConfig.setReceiveBufferSize(receiveBufferSize);
			Config.DefaultConfig.configDatagramChannel(dc);
			// Configuring comes first because a blocking channel cannot be registered; with 3
			// processors, successive binds go to processors 0, 1, 2, 0.
			key = processors[Math.abs(nextProcessorIndex.getAndIncrement()) % processors.length].regist(dc);
		} catch (Throwable t) {
			Logger.log("bind error|" + addr, t);
			if(key != null){
				key.cancel();
			}
			if(dc != null){
				try { dc.close(); } catch (Throwable tt) { Logger.log("close error|" + dc, tt); }
			}
			com.qq.navi.Exception.raise(t);
			return false;
		}

		// The address is recorded only after success, so a failed bind can be retried.
		boundAddrs.add(addr);
		ServerTimeOutGetter.addTimeOut(addr, timeOut);
		return true;
	}
}
