/*
 * Runs real loopback TCP servers and clients through Acceptor and Connector with a length-prefixed
 * string filter, recording handler events in queues. The tests check echo order, that a graceful
 * close sends queued frames first, refused and failing connections, io timeouts, and that failed
 * connects leave no file descriptors open.
 */
package com.qq.navi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TCPTest {

    /** Strings framed as [length:int][bytes], a frame possibly split over several reads. */
    static class FrameFilter extends Filter {
        public void decode(Session session, ByteBuffer input, FilterDecodeProduct product) {
            ByteBuffer buff = input;
            // Bytes of a frame cut off by a read are kept in the session attribute "buff" and put
            // in front of the next input.
            ByteBuffer prev = (ByteBuffer) session.getAttribute("buff");
            if (prev != null) {
                buff = ByteBuffer.allocate(prev.remaining() + input.remaining()).put(prev).put(input);
                buff.flip();
            }
            // A frame is taken only when its 4-byte length and all its bytes are there. Example:
            // 11 bytes starting with length 5 give one 5-byte string (9 bytes) and leave 2 bytes
            // for the next read.
            while (buff.remaining() >= 4 && buff.remaining() >= 4 + buff.getInt(buff.position())) {
                byte[] bytes = new byte[buff.getInt()];
                buff.get(bytes);
                product.add(session, new String(bytes));
            }
            // Leftover bytes are copied into a buffer of exactly their size and flipped for
            // reading; with none left, the attribute is cleared.
            session.setAttribute("buff", buff.hasRemaining() ? ByteBuffer.allocate(buff.remaining()).put(buff).flip() : null);
        }

        public void encode(Session session, Object message, FilterEncodeProduct product) {
            byte[] bytes = ((String) message).getBytes();
            // A frame is the 4-byte big-endian length of the default-charset bytes, then those
            // bytes; flip readies it for the channel write.
            ByteBuffer buff = ByteBuffer.allocate(4 + bytes.length).putInt(bytes.length).put(bytes);
            buff.flip();
            product.add(session, buff);
        }
    }

    /**
     * Records every event; a server's echoes each message, a client's hands its sessions over by id.
     */
    static class Recorder extends Handler {
        final SessionSynchronizer opened = new SessionSynchronizer(5000);
        final BlockingQueue<Object> messages = new LinkedBlockingQueue<Object>();
        final BlockingQueue<Session> closed = new LinkedBlockingQueue<Session>();
        final boolean server;

        Recorder(boolean server) {
            this.server = server;
        }

        public void sessionOpened(Session session) {
            if (!server) {
                opened.put(session);
            }
        }

        public void messageRecieved(Session session, Object message) {
            messages.add(message);
            if (server) {
                session.write(message);
            }
        }

        public void sessionClosed(Session session) {
            closed.add(session);
        }

        Session closedSession() throws InterruptedException {
            // Waits up to 5 seconds for the next closed session and fails the test if none comes.
            Session session = closed.poll(5, TimeUnit.SECONDS);
            assertNotNull("no sessionClosed in time", session);
            return session;
        }
    }

    /** A server on a free loopback port; its handler runs on the selector thread. */
    static InetSocketAddress startServer(Recorder handler, int ioTimeoutMillis, TCPAcceptedCallBack callBack) throws Throwable {
        // Port 0 makes the system pick a free loopback port, which is closed again so the acceptor
        // can bind it.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        InetSocketAddress address = (InetSocketAddress) socket.getLocalSocketAddress();
        socket.close();
        Acceptor acceptor = new Acceptor("server", new FrameFilter(), handler, 1, -1);
        acceptor.setAcceptedCallBack(callBack).bind(address, ioTimeoutMillis).listen();
        return address;
    }

    static Session connect(Recorder client, InetSocketAddress address, int ioTimeoutMillis) {
        Connector connector = new Connector("client", new FrameFilter(), client, 1, 1);
        // connect returns an id, and get waits up to 5000 ms for the session that the client's
        // sessionOpened puts under that id.
        Session session = client.opened.get(connector.connect(address, ioTimeoutMillis));
        assertNotNull("client session not opened", session);
        return session;
    }

    @Test
    public void messagesAreEchoedInOrder() throws Throwable {
        InetSocketAddress address = startServer(new Recorder(true), 0, new TCPAcceptedCallBack());
        Recorder client = new Recorder(false);
        Session session = connect(client, address, 0);

        List<Object> expected = new ArrayList<Object>();
        for (int i = 0; i < 20; i++) {
            expected.add("message " + i);
            session.write("message " + i);
        }
        List<Object> echoed = new ArrayList<Object>();
        // Twenty frames written back to back must come back in the same order, each within 5
        // seconds.
        for (int i = 0; i < 20; i++) {
            echoed.add(client.messages.poll(5, TimeUnit.SECONDS));
        }
        assertEquals(expected, echoed);
    }

    @Test
    public void gracefulCloseSendsQueuedMessagesFirst() throws Throwable {
        Recorder server = new Recorder(true);
        InetSocketAddress address = startServer(server, 0, new TCPAcceptedCallBack());
        Recorder client = new Recorder(false);
        Session session = connect(client, address, 0);

        session.write("a");
        session.write("b");
        // close(false) comes after two writes: a and b must still go out, while the write made
        // after the close must never reach the server.
        session.close(false);
        session.write("dropped");

        assertSame(session, client.closedSession());
        // Waiting for the server's close first makes sure its messages list is complete before it
        // is checked.
        server.closedSession();
        assertEquals("[a, b]", server.messages.toString());
    }

    @Test
    public void refusedConnectionIsClosedForTheClient() throws Throwable {
        Recorder server = new Recorder(true);
        InetSocketAddress address = startServer(server, 0, new TCPAcceptedCallBack() {
            public boolean canAccept(SocketChannel local) {
                // Every connection is refused, so the client session is closed and the server
                // reports no closed session of its own.
                return false;
            }
        });
        Recorder client = new Recorder(false);
        Session session = connect(client, address, 0);

        assertSame(session, client.closedSession());
        assertTrue(server.closed.isEmpty());
    }

    @Test
    public void idleSessionIsClosedAfterItsIoTimeout() throws Throwable {
        Recorder server = new Recorder(true);
        // The server closes idle sessions after 300 ms and the client's -1 never expires, so only
        // the server side can end this connection; the client's close follows from that.
        InetSocketAddress address = startServer(server, 300, new TCPAcceptedCallBack());
        Recorder client = new Recorder(false);
        long start = System.currentTimeMillis();
        Session session = connect(client, address, -1);

        server.closedSession();
        // Only a lower bound of 200 ms is checked for the time until the server closes.
        assertTrue(System.currentTimeMillis() - start >= 200);
        assertSame(session, client.closedSession());
    }

    @Test
    public void acceptingGoesOnAfterOneConnectionFails() throws Throwable {
        InetSocketAddress address = startServer(new Recorder(true), 0, new TCPAcceptedCallBack() {
            // The first canAccept throws and later ones accept. The first client still gets a
            // session, and the second client's message must be echoed, which shows the acceptor
            // kept running.
            boolean failed;

            public boolean canAccept(SocketChannel local) {
                if (!failed) {
                    failed = true;
                    throw new IllegalStateException("first accept fails");
                }
                return true;
            }
        });
        connect(new Recorder(false), address, 0);
        Recorder client = new Recorder(false);
        connect(client, address, 0).write("after");

        assertEquals("after", client.messages.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void failedConnectsLeaveNoSocketOpen() throws Throwable {
        // An unresolved address makes every connect throw, 21 times in all.
        InetSocketAddress address = InetSocketAddress.createUnresolved("localhost", 12345);
        Connector connector = new Connector("client", new FrameFilter(), new Recorder(false), 1, 1);
        int before = 0;
        for (int i = 0; i <= 20; i++) {
            if (i == 1) {
                // The first connect has started the processor and its selector.
                before = new File("/proc/self/fd").list().length;
            }
            try {
                connector.connect(address, 1000);
                fail("connected to an unresolved address");
            } catch (RuntimeException expected) {
            }
        }
        // The twenty failed connects after the first must add fewer than 10 open descriptors,
        // counted in the Linux /proc/self/fd folder.
        assertTrue(new File("/proc/self/fd").list().length - before < 10);
    }
}
