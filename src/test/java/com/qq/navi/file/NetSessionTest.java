/*
 * Tests NetSession writing over loopback TCP with NetAcceptor and NetConnector. A mixed header and
 * file region plus a byte buffer must arrive whole and in order before a graceful close. An
 * immediate close with a file still queued must leave no descriptor open on that file.
 */
package com.qq.navi.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.qq.navi.FilterDecodeProduct;
import com.qq.navi.Handler;
import com.qq.navi.Session;
import com.qq.navi.SessionSynchronizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NetSessionTest {

    /** Sends the NetDataBuffer it is given; hands on what it reads as it comes. */
    static class PassFilter extends NetFilter {
        /**
         * Encoding is only a cast, so only NetDataBuffer messages can be written through this
         * filter.
         */
        public void encode(NetSession session, Object in, NetFilterEncodeProduct out) {
            out.add(session, (NetDataBuffer) in);
        }

        /**
         * Each read's bytes are handed on as one array with no framing, so the server just appends
         * them.
         */
        public void decode(Session session, ByteBuffer input, FilterDecodeProduct product) {
            byte[] bytes = new byte[input.remaining()];
            input.get(bytes);
            product.add(session, bytes);
        }
    }

    @Test
    public void headerFileRegionAndBufferArriveInOrderBeforeClose() throws Throwable {
        byte[] content = new byte[3 * 1024 * 1024];
        // The Random is seeded, so the 3 MiB content is the same on every run.
        new Random(1).nextBytes(content);
        File file = File.createTempFile("navi", ".data");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(content);
        out.close();

        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        final CountDownLatch closed = new CountDownLatch(1);
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        InetSocketAddress address = (InetSocketAddress) socket.getLocalSocketAddress();
        socket.close();
        new NetAcceptor("server", new PassFilter(), new Handler() {
            public void messageRecieved(Session session, Object message) throws Throwable {
                received.write((byte[]) message);
            }

            public void sessionClosed(Session session) {
                closed.countDown();
            }
        }, 1, -1).bind(address, 0).listen();

        final SessionSynchronizer opened = new SessionSynchronizer(5000);
        NetConnector connector = new NetConnector("client", new PassFilter(), new Handler() {
            public void sessionOpened(Session session) {
                opened.put(session);
            }
        }, 1, 1);
        // connect's id looks up the session put by sessionOpened, waiting up to 5000 ms.
        Session session = opened.get(connector.connect(address, 0));
        assertNotNull(session);

        // The region starts at offset 100 and is 200 bytes shorter than the file, so 100 bytes are
        // skipped at each end.
        session.write(new NetMixBuffer(new NetByteBuffer(ByteBuffer.wrap("HEAD".getBytes())),
                new NetFileBuffer(file.getPath(), 100, content.length - 200)));
        session.write(new NetByteBuffer(ByteBuffer.wrap("TAIL".getBytes())));
        // Graceful close: the close must come only after all three pieces have been sent.
        session.close(false);

        // The server gets up to 20 seconds to see the close, and its received bytes are complete
        // only then.
        assertTrue("no sessionClosed in time", closed.await(20, TimeUnit.SECONDS));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write("HEAD".getBytes());
        expected.write(content, 100, content.length - 200);
        expected.write("TAIL".getBytes());
        assertArrayEquals(expected.toByteArray(), received.toByteArray());
    }

    @Test
    public void immediateCloseClosesQueuedFiles() throws Throwable {
        final File file = File.createTempFile("navi", ".data");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write('x');
        out.close();
        // This socket never calls accept; the connect still completes through the listen backlog.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final CountDownLatch closed = new CountDownLatch(1);
        // Runs on the selector thread, so the file is still queued when the session closes.
        NetConnector connector = new NetConnector("client", new PassFilter(), new Handler() {
            public void sessionOpened(Session session) throws Throwable {
                // Write and immediate close run back to back on the same thread, before any pass
                // could send the file.
                session.write(new NetFileBuffer(file.getPath(), 0, 1));
                session.close(true);
                closed.countDown();
            }
        }, 1, -1);
        connector.connect((InetSocketAddress) server.getLocalSocketAddress(), 0);
        assertTrue("session not closed in time", closed.await(5, TimeUnit.SECONDS));
        server.close();

        // After the session closed, no descriptor of this process may still point at the file.
        for (Path fd : Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            try {
                assertFalse(Files.readSymbolicLink(fd).equals(file.toPath().toRealPath()));
            } catch (java.io.IOException gone) {
            }
        }
    }
}
