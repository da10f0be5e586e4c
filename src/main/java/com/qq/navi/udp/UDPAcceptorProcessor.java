/*
 * One selector thread of the UDP acceptor. It reads datagrams from its channels, finds or creates
 * the session for each (local, remote) pair through the shared SessionRecycler, and passes the
 * payload to the filter's decode. For output, scheduleWrite queues a session and wakes the
 * selector, and the thread sends queued datagrams after every select. Use start(HandlerExecutor),
 * not plain start: it supplies the executor, decode product and recycler that read and
 * flushSessions use.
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
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UDPAcceptorProcessor extends Thread implements UDPProcessor{

	//selector阻塞时间，也是select()事件判定的精确度
	private static final int SELECT_WAIT_TIME = 100;
	private static final int DEFAULT_SESSION_TIME_OUT = 3000;

	private ConcurrentLinkedQueue<UDPSession> flushSessions = new ConcurrentLinkedQueue<UDPSession>();

	private SessionRecycler sessionRecycler;
	private Selector selector;
	private FilterEncodeProduct filterEncodeProduct;
	private FilterDecodeProduct filterDecodeProduct;
	private Filter filter;
	protected volatile HandlerExecutor handlerExecutor;
	private UDPAcceptedCallBack callBack = new UDPAcceptedCallBack();

	public UDPAcceptorProcessor(String threadName, Filter filter, Handler handler) throws IOException {
		super(threadName);
		selector = Selector.open();
		// The handler executor is still null here; start(HandlerExecutor) replaces this product
		// with one built on the real executor.
		this.filterDecodeProduct = new FilterDecodeProduct(handlerExecutor);
		this.filterEncodeProduct = new FilterEncodeProduct();
		this.filter = filter;
	}

	public void start(HandlerExecutor handlerExecutor){
		this.handlerExecutor = handlerExecutor;
		filterDecodeProduct = new FilterDecodeProduct(handlerExecutor);
		sessionRecycler = SessionRecycler.getServerSessioinRecycler();
		start();
	}

	public void setCallBack(UDPAcceptedCallBack callBack){
		if(callBack == null){
			return;
		}
		this.callBack = callBack;
	}

	public SelectionKey regist(DatagramChannel dc) throws Throwable {
		return dc.register(selector, SelectionKey.OP_READ);
	}

	public void close(){
		try {
			flushSessions.clear();
			selector.close();
		} catch (Throwable t) {
			com.qq.navi.Logger.log("processor destory error", t);
		}
	}

	private void read(SelectionKey key) throws Throwable{
		// One 4096-byte buffer per datagram; a non-blocking receive silently discards the part of
		// a larger datagram that does not fit.
		ByteBuffer bb = ByteBuffer.allocate(Config.DefaultConfig.getMTU());
		DatagramChannel dc = (DatagramChannel) key.channel();
		SocketAddress remote = dc.receive(bb);
		// A null remote means no datagram was waiting.
		if(remote != null){
			SocketAddress local = dc.socket().getLocalSocketAddress();
			if(!callBack.canAccept(local, remote)){
				com.qq.navi.Logger.log("ConnectionIpForbidden " + remote);
				// Only this datagram is dropped; the bound channel goes on serving other remotes.
				return;
			}
			UDPSession ss = sessionRecycler.recycleSession(local, remote);
			if(ss == null){
				Config.DefaultConfig.configDatagramChannel((DatagramChannel) key.channel());
				// A new session takes the time-out bind recorded for its local address, else 3000.
				ss = new UDPSession(0, remote, local,
											ServerTimeOutGetter.getTimeOut(local, DEFAULT_SESSION_TIME_OUT), 
												key, filter, filterEncodeProduct, this, handlerExecutor);
				handlerExecutor.sessionOpened(ss);
			}
			// Stored again on every datagram; for a session found above this puts the same value
			// back under an equal key.
			sessionRecycler.addSession(local, remote, ss);
			bb.flip();
			ss.setLastAccessTime(Millis100TimeProvider.INSTANCE.currentTimeMillis());
			ss.getFilter().decode(ss, bb, filterDecodeProduct);
		}
	}

	private void flushSessions(){
		UDPSession ss = null;
		try {
			// Sessions are served in queue order; one that cannot finish stays at the head, so
			// those behind it wait for the next pass of run.
			while ((ss = flushSessions.peek()) != null) {
				ss.setIntrestInWrite(false);
				boolean isWritenAll = write(ss);
				if (!isWritenAll) {
					// 跳出循环让下一个channel写，本channel注册write事件
					return;
				}
				else {
					// 写完并且ready=false
					if (!ss.isReadyForWrite() && ss.getWriteQueue().isEmpty()) {
						flushSessions.poll();
					}
				}
			}
		}
		catch (Throwable t) {
			handlerExecutor.exceptionCaught(ss, t);
		}
	}

	private boolean write(UDPSession ss){
		ss.setIntrestInWrite(false);
		ByteBuffer bb = null;
		int sumWriteLen = 0;
		int writeLen = 0;
		boolean retFlag = true;
		try {
			DatagramChannel dc = (DatagramChannel)ss.getSelectionKey().channel();
			while ((bb = ss.getWriteQueue().peek()) != null && bb != UDPSession.CLOSE_FLAG_DATA) {
				// Each buffer goes out as one datagram; a non-blocking send returns 0 when nothing
				// could be sent, and the buffer then stays queued.
				writeLen = dc.send(bb, ss.getRemoteAddress());
				sumWriteLen += writeLen;
				if (writeLen == 0) { //发送缓冲区已满
					ss.setIntrestInWrite(true);
					//有未写完的数据，该session返回false
					retFlag = false;
					break;
				}
				else if (sumWriteLen >= Config.DefaultConfig.getMaxSumSendLen()) { // 超过最大发送域值
					ss.setIntrestInWrite(true);
					// This datagram went out whole, so it leaves the queue before the pass stops.
					ss.getWriteQueue().poll();
					//有未写完的数据，该session返回false
					retFlag = false;
					break;
				}
				else{
					ss.setIntrestInWrite(false);
				}//neither 0 nor max
				if(writeLen > 0){
					ss.getWriteQueue().poll();
				}
			}
			// All data before close(false) is sent: the marker is dropped so the session leaves
			// the flush queue, while the bound channel stays open for other remotes.
			if(bb == UDPSession.CLOSE_FLAG_DATA) {
				ss.getWriteQueue().clear();
			}
			if(sumWriteLen > 0) {
				ss.setLastAccessTime(Millis100TimeProvider.INSTANCE.currentTimeMillis());
			}
		}
		catch (Throwable t) {
			handlerExecutor.exceptionCaught(ss, t);
			retFlag = false;
		}
		ss.scheduleForReadyWrite(false);
		return retFlag;
	}

	@Override
	public int scheduleConnect(DatagramChannel dc, SocketAddress remote, int sessionTimeOut, int sessionId){
		throw new UnsupportedOperationException("UDPAcceptor can't scheduleConnect");
	}

	public void scheduleCancel(UDPSession session){}

	@Override
	public boolean scheduleWrite(UDPSession session) {
		// The session is queued only when scheduleForReadyWrite(true) returns true; wakeup ends a
		// waiting select so run reaches flushSessions without waiting out the 100 ms.
		if(session.scheduleForReadyWrite(true)) {
			flushSessions.offer(session);
			this.selector.wakeup();
			return true;
		}
		return false;
	}

	public void run(){
		int eventCount = 0;
		Set<SelectionKey> keySet = null;
		Iterator<SelectionKey> itor = null;
		SelectionKey key = null;
		// The loop ends once close() shuts the selector; any other failure is logged and the loop
		// goes on.
		while(selector.isOpen()){
			try {
				eventCount = selector.select(SELECT_WAIT_TIME);
				if(eventCount > 0){
					keySet = selector.selectedKeys();
					itor = keySet.iterator();
					while (itor.hasNext()) {
						key = itor.next();
						// Every key leaves the selected set before it is handled, so a failed read
						// or a writable key never hides the channel from later selects.
						itor.remove();
						if (key.isReadable()) {
							// 收包
							read(key);
						}
					}
				}
				// Flushing runs after every select, including one that times out after 100 ms with
				// no events.
				flushSessions();
			} catch (Throwable t) {
				com.qq.navi.Logger.log("processor runnnig error ", t);
			}
		}
	}
}
