/*
 * Tests UDP sessions over loopback with UDPAcceptor and UDPConnector. A TextFilter sends one
 * string per datagram, and Recorder logs opens, messages and closes in queues while the server
 * side answers each message. The tests cover per-remote server sessions, reply order, graceful
 * close, idle expiry, refused remotes, bind rules, client close, a datagram that fails to decode,
 * and a burst of replies above the send cap.
 */
package com.qq.navi.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.qq.navi.Filter;
import com.qq.navi.FilterDecodeProduct;
import com.qq.navi.FilterEncodeProduct;
import com.qq.navi.Handler;
import com.qq.navi.Session;
import com.qq.navi.SessionSynchronizer;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UDPTest {

    /** One string per datagram. */
    static class TextFilter extends Filter {
        /**
         * The whole datagram becomes one string in the default charset; an empty datagram gives an
         * empty string.
         */
        public void decode(Session session, ByteBuffer input, FilterDecodeProduct product) {
            byte[] bytes = new byte[input.remaining()];
            input.get(bytes);
            product.add(session, new String(bytes));
        }

        public void encode(Session session, Object message, FilterEncodeProduct product) {
            // Wraps the default-charset bytes of the string, so each write is one datagram.
            product.add(session, ByteBuffer.wrap(((String) message).getBytes()));
        }
    }

    /**
     * Records every event; a server's answers each message with "re:" and the message, a client's
     * hands its sessions over by id.
     */
    static class Recorder extends Handler {
        final SessionSynchronizer opened = new SessionSynchronizer(5000);
        /**
         * Holds every opened session, unlike opened, which keeps only client sessions and is
         * looked up by id.
         */
        final BlockingQueue<Session> openedSessions = new LinkedBlockingQueue<Session>();
        final BlockingQueue<Object[]> messages = new LinkedBlockingQueue<Object[]>();
        final BlockingQueue<Session> closed = new LinkedBlockingQueue<Session>();
        final boolean server;

        Recorder(boolean server) {
            this.server = server;
        }

        public void sessionOpened(Session session) {
            openedSessions.add(session);
            if (!server) {
                opened.put(session);
            }
        }

        public void messageRecieved(Session session, Object message) {
            // Each message is kept with its session, so tests can tell which server session got
            // it.
            messages.add(new Object[] {session, message});
            if (server) {
                session.write("re:" + message);
            }
        }

        public void sessionClosed(Session session) {
            closed.add(session);
        }

        /**
         * Waits up to 5 seconds for the next message and fails the test if none comes.
         */
        Object[] next() throws InterruptedException {
            Object[] m = messages.poll(5, TimeUnit.SECONDS);
            assertNotNull("no message in time", m);
            return m;
        }
    }

    /**
     * Binds port 0 to get a free port, closes the socket, and returns that port on loopback for
     * the acceptor to bind.
     */
    static InetSocketAddress freeAddress() throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        int port = socket.getLocalPort();
        socket.close();
        return new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
    }

    static InetSocketAddress startServer(Recorder handler, int timeOut, UDPAcceptedCallBack callBack) throws Exception {
        UDPAcceptor acceptor = new UDPAcceptor("server", new TextFilter(), handler, 1, -1);
        // Most tests pass null here; only the refused-remote test gives a callback.
        acceptor.setCallBack(callBack);
        InetSocketAddress address = freeAddress();
        // bind comes before start; bindingTwiceOrAfterStartRaises shows that a bind after start
        // raises.
        acceptor.bind(address, timeOut);
        acceptor.start();
        return address;
    }

    static UDPSession connect(UDPConnector connector, Recorder handler, SocketAddress address) {
        // connect returns an id, and get waits up to 5000 ms for the session that sessionOpened
        // puts under that id.
        UDPSession session = (UDPSession) handler.opened.get(connector.connect(address, 5000));
        assertNotNull("client session not opened", session);
        return session;
    }

    @Test
    public void messagesReachOneServerSessionAndRepliesComeBackInOrder() throws Exception {
        Recorder server = new Recorder(true);
        InetSocketAddress address = startServer(server, 5000, null);
        Recorder client = new Recorder(false);
        UDPSession session = connect(new UDPConnector("client", new TextFilter(), client, 1, 1), client, address);

        for (int i = 0; i < 5; i++) {
            session.write("m" + i);
        }
        Session serverSession = null;
        // Each message must come from the same server session, and each reply must come back
        // before the next is checked, m0 to m4 in order.
        for (int i = 0; i < 5; i++) {
            Object[] m = server.next();
            assertEquals("m" + i, m[1]);
            if (serverSession == null) {
                serverSession = (Session) m[0];
            }
            assertSame(serverSession, m[0]);
            assertEquals("re:m" + i, client.next()[1]);
        }
        // The server session's remote address is the client's local address, and only one server
        // session was opened for all five messages.
        assertEquals(session.getLocalAddress(), serverSession.getRemoteAddress());
        assertEquals(1, server.openedSessions.size());
    }

    @Test
    public void twoClientsOnOneAddressGetTwoServerSessions() throws Exception {
        Recorder server = new Recorder(true);
        InetSocketAddress address = startServer(server, 5000, null);
        Recorder client = new Recorder(false);
        UDPConnector connector = new UDPConnector("client", new TextFilter(), client, 1, 1);

        // Each connect makes a new client session, and the server must give each its own session
        // rather than reuse the first.
        connect(connector, client, address).write("a");
        Object[] first = server.next();
        connect(connector, client, address).write("b");
        Object[] second = server.next();

        assertEquals("a", first[1]);
        assertEquals("b", second[1]);
        assertNotSame(first[0], second[0]);
    }

    @Test
    public void serverGracefulCloseSendsItsReplyAndKeepsServingOthers() throws Exception {
        Recorder server = new Recorder(true) {
            public void messageRecieved(Session session, Object message) {
                super.messageRecieved(session, message);
                // The server closes after each reply is queued; the reply must still arrive, and
                // the next client session must still be served.
                session.close(false);
            }
        };
        InetSocketAddress address = startServer(server, 5000, null);
        Recorder client = new Recorder(false);
        UDPConnector connector = new UDPConnector("client", new TextFilter(), client, 1, 1);

        connect(connector, client, address).write("a");
        assertEquals("re:a", client.next()[1]);
        connect(connector, client, address).write("b");
        assertEquals("re:b", client.next()[1]);
    }

    @Test
    public void silentServerSessionExpires() throws Exception {
        Recorder server = new Recorder(true);
        // Server sessions expire after 300 ms of silence.
        InetSocketAddress address = startServer(server, 300, null);
        Recorder client = new Recorder(false);
        connect(new UDPConnector("client", new TextFilter(), client, 1, 1), client, address).write("x");
        Session serverSession = (Session) server.next()[0];
        long heard = System.currentTimeMillis();

        assertSame(serverSession, server.closed.poll(5, TimeUnit.SECONDS));
        // Only a lower bound of 200 ms is checked for the time from the message to the close.
        assertTrue(System.currentTimeMillis() - heard >= 200);
    }

    @Test
    public void refusedRemoteIsDroppedWhileOthersAreServed() throws Exception {
        final Set<SocketAddress> refused = ConcurrentHashMap.newKeySet();
        Recorder server = new Recorder(true);
        InetSocketAddress address = startServer(server, 5000, new UDPAcceptedCallBack() {
            public boolean canAccept(SocketAddress local, SocketAddress remote) {
                // Refuses any remote in the set, which is filled after both sessions connect.
                return !refused.contains(remote);
            }
        });
        Recorder client = new Recorder(false);
        UDPConnector connector = new UDPConnector("client", new TextFilter(), client, 1, 1);
        UDPSession accepted = connect(connector, client, address);
        UDPSession refusedSession = connect(connector, client, address);
        // The address is added before this session sends anything, so its first datagram is
        // already refused.
        refused.add(refusedSession.getLocalAddress());

        accepted.write("b1");
        assertEquals("b1", server.next()[1]);
        refusedSession.write("a1");
        accepted.write("b2");
        // b2 is the next message after b1, so a1, sent between them, was dropped.
        assertEquals("b2", server.next()[1]);

        assertTrue(server.messages.isEmpty());
        // Nothing else arrived, and only the accepted remote got a server session.
        assertEquals(1, server.openedSessions.size());
    }

    @Test
    public void bindingTwiceOrAfterStartRaises() throws Exception {
        UDPAcceptor acceptor = new UDPAcceptor("server", new TextFilter(), new Handler(), 1, -1);
        InetSocketAddress address = freeAddress();
        acceptor.bind(address, 1000);
        List<String> raised = new ArrayList<String>();
        try {
            // A second bind of the same acceptor raises com.qq.navi.Exception with a message
            // containing "is bound".
            acceptor.bind(address, 1000);
            fail("bound twice");
        } catch (com.qq.navi.Exception e) {
            raised.add(e.getMessage());
        }
        acceptor.start();
        try {
            // After start, any bind raises, even to a new address.
            acceptor.bind(freeAddress(), 1000);
            fail("bound after start");
        } catch (com.qq.navi.Exception e) {
            raised.add(e.getMessage());
        }
        assertTrue(raised.get(0).contains("is bound"));
        assertTrue(raised.get(1).contains("please bind before start"));
    }

    @Test
    public void clientCloseReachesSessionClosedAndClosesChannel() throws Exception {
        Recorder server = new Recorder(true);
        InetSocketAddress address = startServer(server, 5000, null);
        Recorder client = new Recorder(false);
        UDPSession session = connect(new UDPConnector("client", new TextFilter(), client, 1, 1), client, address);

        session.close(true);

        assertSame(session, client.closed.poll(5, TimeUnit.SECONDS));
        long deadline = System.currentTimeMillis() + 5000;
        // The channel is closed some time after the close, so it is polled for up to 5 seconds.
        while (session.getSelectionKey().channel().isOpen() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertFalse(session.getSelectionKey().channel().isOpen());
    }

    @Test
    public void datagramThatFailsToDecodeDoesNotStopTheChannel() throws Exception {
        Recorder server = new Recorder(true);
        UDPAcceptor acceptor = new UDPAcceptor("server", new TextFilter() {
            public void decode(Session session, ByteBuffer input, FilterDecodeProduct product) {
                // Only the 3-byte "bad" fails to decode; the next datagram, "good", must still be
                // decoded.
                if (input.remaining() == 3) {
                    throw new IllegalArgumentException("bad datagram");
                }
                super.decode(session, input, product);
            }
        }, server, 1, -1);
        InetSocketAddress address = freeAddress();
        acceptor.bind(address, 5000);
        acceptor.start();
        Recorder client = new Recorder(false);
        UDPSession session = connect(new UDPConnector("client", new TextFilter(), client, 1, 1), client, address);

        session.write("bad");
        session.write("good");

        assertEquals("good", server.next()[1]);
    }

    @Test
    public void repliesOverTheSendCapAreEachSentOnce() throws Exception {
        // Two more 4000-character replies than fit in the cap: with a cap of 8000, 8000 / 4000 + 2
        // = 4 replies.
        final int replies = Config.DefaultConfig.getMaxSumSendLen() / 4000 + 2;
        Recorder server = new Recorder(true) {
            public void messageRecieved(Session session, Object message) {
                for (int i = 0; "burst".equals(message) && i < replies; i++) {
                    // Each reply is its index followed by 4000 NUL characters, written before the
                    // "re:" reply, so the client must see them first.
                    session.write(i + new String(new char[4000]));
                }
                super.messageRecieved(session, message);
            }
        };
        InetSocketAddress address = startServer(server, 5000, null);
        Recorder client = new Recorder(false);
        UDPSession session = connect(new UDPConnector("client", new TextFilter(), client, 1, 1), client, address);

        session.write("burst");
        // Each reply must arrive exactly once and in order; a duplicate or a gap would fail the
        // next equals.
        for (int i = 0; i < replies; i++) {
            assertEquals(i + new String(new char[4000]), client.next()[1]);
        }
        assertEquals("re:burst", client.next()[1]);
        // The session still serves a new request after the burst.
        session.write("after");
        assertEquals("re:after", client.next()[1]);
    }
}
