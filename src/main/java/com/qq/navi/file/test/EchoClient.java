/*
 * Load-test client: it opens threads connections to the echo server named by system properties,
 * sends loop requests on each, and logs and counts every decoded response. Responses are framed as
 * [len][seqid][payload]. The filter rebuilds them across reads by keeping any leftover bytes in
 * the session attribute "buff". The handler puts each opened session into the synchronizer, and
 * the sending thread fetches it by the id connect returns.
 */
package com.qq.navi.file.test;

import com.qq.jutil.j4log.Logger;
import com.qq.navi.FilterDecodeProduct;
import com.qq.navi.Handler;
import com.qq.navi.Session;
import com.qq.navi.SessionSynchronizer;
import com.qq.navi.file.NetByteBuffer;
import com.qq.navi.file.NetConnector;
import com.qq.navi.file.NetFileBuffer;
import com.qq.navi.file.NetFilter;
import com.qq.navi.file.NetFilterEncodeProduct;
import com.qq.navi.file.NetMixBuffer;
import com.qq.navi.file.NetSession;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class EchoClient {
	/**
	 * Running total of responses, raised and printed by messageRecieved.
	 */
	static int count = 0;

	private interface Counter {
		int getAndIncrement();
	}

	private static class MultiThreadsCounter implements Counter {
		private AtomicInteger counter = new AtomicInteger(0);

		@Override
		public int getAndIncrement() {
			return counter.getAndIncrement();
		}

	}

	private static class SingleThreadCounter implements Counter {
		private int counter = 0;

		@Override
		public int getAndIncrement() {
			return counter++;
		}

	}

	public static void main(String[] args) {
		String ip = System.getProperty("ip", "127.0.0.1");
		int port = Integer.parseInt(System.getProperty("port", "12345"));
		final InetSocketAddress remote = new InetSocketAddress(ip, port);

		int threads = Integer.parseInt(System.getProperty("threads", "1"));
		int handleThreads = 1;

		final int loop = Integer.parseInt(System.getProperty("loop", "100"));
		final int batch = Integer.parseInt(System.getProperty("batch", "200"));
		final int sleep = Integer.parseInt(System.getProperty("sleep", "2"));
		int size = 32;// 消息内容，长度32
		final byte[] DATA = new byte[size];
		for (int i = 0; i < DATA.length; i++) {
			DATA[i] = 73;// 内容全部填0x49
		}

		final Logger LOGGER = Logger.getLogger("EchoClient");
		final SessionSynchronizer sessionSynchronizer = new SessionSynchronizer(1000L, 1);

		final NetConnector connector = new NetConnector("EchoClient", new NetFilter() {

			@Override
			public void encode(NetSession session, Object object, NetFilterEncodeProduct product) throws Throwable {
				// [len[4byte]seqid[4byte]数据]
				EchoRequest req = (EchoRequest) object;
				NetFileBuffer buffer = new NetFileBuffer("e:/data", 1L, 7L);
				ByteBuffer bb = ByteBuffer.allocate(8);
				// The length field counts its own 4 bytes and the 4-byte seqid, as decode expects,
				// so 15 declares 7 payload bytes after this 8-byte header.
				bb.putInt(15).putInt(req.seqid).flip();
				NetByteBuffer nbb = new NetByteBuffer(bb);
				product.add(session, new NetMixBuffer(nbb, buffer));
			}

			@Override
			public void decode(Session session, ByteBuffer buffer, FilterDecodeProduct product)
					throws Throwable {
				// [len[4byte]seqid[4byte]数据]
				ByteBuffer buff = buffer;

				// 恢复上次的半包
				ByteBuffer prev = (ByteBuffer) session.getAttribute("buff");
				if (prev != null) {
					// The saved fragment is removed before merging so it is never prepended twice;
					// a new one is stored below only if bytes remain.
					session.removeAttribute("buff");
					buff = (ByteBuffer) ByteBuffer.allocate(prev.remaining() + buffer.remaining()).put(prev).put(buffer)
							.flip();
				}

				// 拆包
				while (true) {
					// 剩余数据须多于4字节的长度字段
					if (buff.remaining() <= 4) {
						// Exactly 4 bytes also waits, since a length field alone holds no message.
						break;
					}
					// The length is peeked without moving the position, so an incomplete message
					// stays whole in the saved remainder.
					int msgLen = buff.getInt(buff.position());
					// A length under 8 cannot hold its own header, and len - 8 below would be
					// negative as the payload array size.
					if (msgLen < 4 + 4) {
						throw new java.io.IOException("invalid message length|" + msgLen);
					}
					// 剩余数据小于消息长度则不够一条消息，半包啊
					if (buff.remaining() < msgLen) {
						break;
					}
					int len = buff.getInt();
					int seqid = buff.getInt();
					byte[] data = new byte[len - 4 - 4];
					buff.get(data);
					EchoResponse res = new EchoResponse();
					res.seqid = seqid;
					res.data = data;
					product.add(session, res);
				}
				// 剩余半包保存
				if (buff.hasRemaining()) {
					// Example: 20 bytes holding one 15-byte message leave 5; 5 > 4, so the next
					// length is peeked, found larger than 5, and these 5 bytes are kept for the
					// next decode call.
					ByteBuffer succ = (ByteBuffer) ByteBuffer.allocate(buff.remaining()).put(buff).flip();
					session.setAttribute("buff", succ);
				}
			}

		}, new Handler() {

			@Override
			public void sessionOpened(Session session) throws Throwable {
				sessionSynchronizer.put(session);
			}

			@Override
			public void messageRecieved(Session session, Object message) throws Throwable {
				EchoResponse res = (EchoResponse) message;
				LOGGER.info("res|" + res.seqid + "|" + new String(res.data));
				System.out.println(++count);
			}

			@Override
			public void exceptionCaught(Session session, Throwable exception) throws Throwable {
				session.close(true);
			}

		}, 0, handleThreads);
		System.out.println("EchoClient ...");

		// The atomic counter is used only when several sending threads share it, so seqids stay
		// unique across all connections.
		final Counter COUNTER = threads > 1 ? new MultiThreadsCounter() : new SingleThreadCounter();
		for (int i = 0; i < threads; i++) {
			new Thread() {
				public void run() {
					try {
						int sessionId = connector.connect(remote, 0);
						// Fetches, by the id from connect, the session that sessionOpened put into
						// the synchronizer.
						Session session = sessionSynchronizer.get(sessionId);
						for (int j = 0; j < loop; j++) {
							EchoRequest req = new EchoRequest();
							req.seqid = COUNTER.getAndIncrement();
							req.data = DATA;
							session.write(req);
							// With batch 200 the thread sleeps sleep milliseconds after seqids 0,
							// 200, 400 and so on, pacing the writes.
							if (req.seqid % batch == 0) {
								sleep(sleep);
							}
						}
					}
					catch (Throwable t) {
						System.err.print("thread run() error");
						t.printStackTrace();
					}
				}
			}.start();
		}
	}
}
