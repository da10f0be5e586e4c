/*
 * Runs one selector loop on its own thread for connected TCP sessions; the constructor opens the
 * selector and starts that thread. Other threads only queue work through scheduleRegister,
 * scheduleWrite and scheduleCancel, each of which wakes the selector. The loop does that work in a
 * fixed order each pass: registrations, ready reads and writes, queued writes, an io-timeout
 * sweep, then cancellations. Each key carries its Session as the attachment. Reads hand the bytes
 * to the filter's decode, writes drain the session's queue of ByteBuffers, and cancel closes the
 * channel and reports sessionClosed to the handler executor.
 */
package com.qq.navi;

import com.qq.sim.Millis100TimeProvider;

import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Processor线程,负责已连接会话的读写. 其他线程只把注册,写,取消的任务放入队列并唤醒selector,
 * 由本线程执行.
 */
public class Processor implements Runnable {

    /**
     * Longest select wait, so io timeouts are checked at least this often.
     */
    private static final int SELECT_WAIT_TIME = 100;

    /**
     * Only the loop thread uses the selector, except for wakeup, which the schedule methods call
     * from any thread.
     */
    protected Selector            selector;

    private Filter                filter;

    protected FilterEncodeProduct filterEncodeProduct;

    private FilterDecodeProduct   filterDecodeProduct;

    protected HandlerExecutor     handlerExecutor;

    /**
     * Pending registrations as session id, channel and io timeout in milliseconds, filled by
     * scheduleRegister and emptied at the start of each pass.
     */
    private ConcurrentLinkedQueue<Ternary<Integer, SocketChannel, Integer>> toRegister = new ConcurrentLinkedQueue<Ternary<Integer, SocketChannel, Integer>>();

    /**
     * Keys whose sessions have bytes to send; drained once per pass, after the ready keys.
     */
    private ConcurrentLinkedQueue<SelectionKey> toWrite = new ConcurrentLinkedQueue<SelectionKey>();

    /**
     * Keys to cancel, drained last in each pass, so a cancel queued by write in the same pass is
     * done before the next select.
     */
    private ConcurrentLinkedQueue<SelectionKey> toCancel = new ConcurrentLinkedQueue<SelectionKey>();

    /**
     * Zero at first, so the first pass always runs the timeout sweep.
     */
    private long lastTimeoutCheck;

    /**
     * Nothing else starts a processor, so its selector thread starts here.
     */
    public Processor(String name, Filter filter, FilterEncodeProduct filterEncodeProduct,
            FilterDecodeProduct filterDecodeProduct, HandlerExecutor handlerExecutor, int number) {
        super();

        try {
            this.selector = Selector.open();
            this.filter = filter;
            this.filterEncodeProduct = filterEncodeProduct;
            this.filterDecodeProduct = filterDecodeProduct;
            this.handlerExecutor = handlerExecutor;

            // The thread is started only after every field is set; Thread.start makes those writes
            // visible to the loop thread.
            new Thread(this, name + "-Processor-" + number).start();
        }
        catch (Throwable t) {
            Logger.log("processor init error", t);
            // The failure is logged and then rethrown unchecked, so the caller never gets a
            // half-built processor.
            Exception.raise(t);
        }
    }

    /**
     * The loop thread registers the channel later, because SocketChannel.register blocks while
     * another thread is inside select on the same selector; wakeup ends the current select, so the
     * task is picked up at once rather than after up to 100 ms.
     */
    public void scheduleRegister(SocketChannel channel, int sessionId, int ioTimeoutMillis) {
        toRegister.offer(new Ternary<Integer, SocketChannel, Integer>(sessionId, channel,
                ioTimeoutMillis));
        selector.wakeup();
    }

    public void scheduleWrite(SelectionKey key) {
        toWrite.offer(key);
        selector.wakeup();
    }

    public void scheduleCancel(SelectionKey key) {
        toCancel.offer(key);
        selector.wakeup();
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Returns on a ready key, a wakeup or after 100 ms, whichever comes first, so
                // queued tasks and the timeout sweep never wait longer than that.
                selector.select(SELECT_WAIT_TIME);
                // One timestamp per pass serves as the open, read, write and timeout time for
                // everything done in that pass.
                long now = Millis100TimeProvider.INSTANCE.currentTimeMillis();

                Ternary<Integer, SocketChannel, Integer> registerTernary = null;
                while ((registerTernary = toRegister.poll()) != null) {
                    register(registerTernary, now);
                }

                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    // The selector never clears its selected-key set itself; without remove, the
                    // key would be handled again on the next pass.
                    it.remove();

                    // isValid comes first because isReadable and isWritable throw
                    // CancelledKeyException on a cancelled key.
                    if (key.isValid() && key.isReadable()) {
                        read(key, now);
                    }
                    if (key.isValid() && key.isWritable()) {
                        write(key, now);
                    }
                }

                // Only the writes queued before this pass run now; a write that reschedules
                // itself waits for the next pass.
                for (int n = toWrite.size(); n > 0; --n) {
                    write(toWrite.poll(), now);
                }

                // The sweep walks every key, so it runs at most once per 100 ms of the time
                // source, however often select wakes.
                if (now - lastTimeoutCheck >= SELECT_WAIT_TIME) {
                    lastTimeoutCheck = now;
                    closeTimeoutSessions(now);
                }

                SelectionKey key = null;
                while ((key = toCancel.poll()) != null) {
                    cancel(key);
                }
            }
            catch (Throwable t) {
                // A failed pass is logged and the loop goes on; the thread never leaves run.
                Logger.log("processor run error", t);
            }
        }
    }

    protected void register(Ternary<Integer, SocketChannel, Integer> registerTernary, long now) {
        try {
            SocketChannel socketChannel = registerTernary.second;
            socketChannel.configureBlocking(false);
            socketChannel.socket().setReuseAddress(true);
            socketChannel.socket().setTcpNoDelay(true);
            socketChannel.socket().setKeepAlive(true);

            // Interest starts as read only; write adds OP_WRITE when the socket cannot take all
            // queued bytes.
            SelectionKey key = socketChannel.register(selector, SelectionKey.OP_READ);
            Session session = new Session(registerTernary.first, key, this, filter,
                    filterEncodeProduct, handlerExecutor, registerTernary.third);
            // The session is attached before sessionOpened, so handler code and later passes find
            // it on the key.
            key.attach(session);
            session.setOpenTime(now);
            handlerExecutor.sessionOpened(session);
        }
        catch (Throwable t) {
            Logger.log("processor register error", t);
            try {
                // On failure the channel is closed and the error logged; nothing further is
                // reported to the handler executor.
                registerTernary.second.close();
            }
            catch (Throwable tt) {
                Logger.log("processor close channel error", tt);
            }
        }
    }

    protected void read(SelectionKey key, long now) {
        Session session = (Session) key.attachment();

        try {
            // Each read gets a new buffer sized by the session, so a buffer handed to decode is
            // never reused by the next read.
            ByteBuffer buffer = ByteBuffer.allocate(session.getReadBufferSize());
            int n = ((SocketChannel) key.channel()).read(buffer);

            // A negative count is end of stream from the peer, and the session is closed at once;
            // zero means nothing arrived.
            if (n < 0) {
                session.close(true);
                return;
            }
            if (n == 0) {
                return;
            }

            session.setLastReadTime(now);
            session.increaseReadBytes(n);

            // A full buffer asks for a bigger one, a read under a quarter of it for a smaller one.
            if (n == buffer.capacity()) {
                session.increaseReadBufferSize();
            }
            else if (n < (buffer.capacity() >>> 2)) {
                session.decreaseReadBufferSize();
            }

            // Flip limits the buffer to the n bytes read, starting at position 0, for decode.
            buffer.flip();
            filter.decode(session, buffer, filterDecodeProduct);
        }
        catch (Throwable t) {
            // Any failure, including one thrown by decode, closes the session at once and is then
            // passed to exceptionCaught.
            session.close(true);
            handlerExecutor.exceptionCaught(session, t);
        }
    }

    protected void write(SelectionKey key, long now) {
        if (!key.isValid()) return;

        Session session = (Session) key.attachment();

        try {
            // The pending flag and OP_WRITE interest are cleared before draining, and they are set
            // again at the end only if bytes remain.
            session.scheduleWrite(false);
            setInterestedInWrite(key, false);

            SocketChannel channel = (SocketChannel) key.channel();
            int write = 0;
            ConcurrentLinkedQueue<ByteBuffer> queue = session.getWriteQueue();
            ByteBuffer buff = null;

            // peek rather than poll: a buffer that is only partly written stays at the head and
            // continues on the next call.
            while ((buff = queue.peek()) != null) {
                if (buff == Session.CLOSE_FLAG) {
                    // Everything queued before close(false) is sent; what follows is dropped.
                    queue.clear();
                    scheduleCancel(key);
                    // Null marks that nothing is left to retry, so write interest is not set
                    // again.
                    buff = null;
                    break;
                }

                int n = channel.write(buff);
                // Zero bytes means the socket's send buffer is full.
                if (n == 0) {
                    break;
                }

                write += n;

                if (!buff.hasRemaining()) {
                    queue.poll();
                }
            }

            if (write > 0) {
                session.setLastWriteTime(now);
                session.increaseWriteBytes(write);
            }

            // The socket is full: wait for it to be writable and write again.
            if (buff != null) {
                setInterestedInWrite(key, true);
                session.scheduleWrite(true);
            }
        }
        catch (Throwable t) {
            session.close(true);
            handlerExecutor.exceptionCaught(session, t);
        }
    }

    /**
     * Other interest bits are kept: with OP_READ | OP_WRITE (1 | 4 = 5), clearing gives 1 and
     * setting again gives 5. An invalid key is skipped because interestOps throws on it.
     */
    protected void setInterestedInWrite(SelectionKey key, boolean interested) {
        if (!key.isValid()) return;

        int ops = key.interestOps();
        key.interestOps(interested ? (ops | SelectionKey.OP_WRITE) : (ops & ~SelectionKey.OP_WRITE));
    }

    /**
     * A key already cancelled is skipped, so sessionClosed is reported once per session.
     */
    private void cancel(SelectionKey key) {
        if (!key.isValid()) return;

        key.cancel();

        try {
            // The channel is closed after the key is cancelled, and a close failure is only
            // logged, so sessionClosed is still reported.
            key.channel().close();
        }
        catch (Throwable t) {
            Logger.log("processor close channel error", t);
        }

        handlerExecutor.sessionClosed((Session) key.attachment());
    }

    /**
     * Closes each session with a positive io timeout that has neither read nor written for that
     * long; a negative timeout never expires.
     */
    private void closeTimeoutSessions(long now) {
        for (SelectionKey key : selector.keys()) {
            Session session = (Session) key.attachment();

            if (!key.isValid() || session == null || session.getIoTimeoutMillis() <= 0) {
                continue;
            }

            // The latest of the open, read and write times counts. Example: open 1000, last read
            // 1500, no write (0), timeout 300. At now 1900 the idle time is 400, over 300, so the
            // session is closed; at 1800 it is exactly 300 and the session stays open.
            long lastIoTime = Math.max(session.getOpenTime(),
                    Math.max(session.getLastReadTime(), session.getLastWriteTime()));

            if (now - lastIoTime > session.getIoTimeoutMillis()) {
                Logger.log("session io timeout " + session.getID());
                session.close(true);
            }
        }
    }
}
