/*
 * Accepts incoming TCP connections and hands each one to one of several Processor objects. bind
 * opens a non-blocking server socket, registers it with the shared selector for accepts and
 * attaches that address's I/O timeout. listen builds the handler executor, the filter products and
 * the processors, then starts a thread that runs the accept loop. bind must come before listen,
 * because bind refuses any address once started is set. The accept loop checks each new channel
 * with the accept callback, gives it a session id and spreads channels over the processors in
 * turn.
 */
package com.qq.navi;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * Acceptor线程,负责接受连接.
 * 
 */
public class Acceptor implements Runnable {

    /**
     * Backlog passed to bind for every server socket this acceptor opens.
     */
    protected static final int SOCKET_BACKLOG = 10240;

    /**
     * Used by bind when the caller passes an I/O timeout of 0.
     */
    protected static final int DEFAULT_IO_TIMEOUT_MILLIS = 30 * 1000;

    /**
     * Filled by listen before the accept thread starts; run picks a processor from it for each
     * accepted channel.
     */
    protected Processor[]      processors;

    protected Selector         selector;

    /**
     * Set by listen; once it is true, bind refuses new addresses, so every registration on the
     * selector happens before the accept loop selects on it.
     */
    protected boolean          started;

    protected String           name;

    private Filter             filter;

    protected Handler          handler;

    protected int              netThreads;

    protected int              handleThreads;

    /**
     * Asked about each accepted channel; setAcceptedCallBack can replace the default instance and
     * returns this for chaining.
     */
    protected TCPAcceptedCallBack acceptCallBack;

    public Acceptor (String name, Filter filter, Handler handler, int netThreads, int handleThreads) {
        super();

        try {
            this.selector = Selector.open();
            this.started = false;
            this.name = name;
            this.filter = filter;
            this.handler = handler;
            this.netThreads = netThreads;
            this.handleThreads = handleThreads;
            this.acceptCallBack = new TCPAcceptedCallBack();
        }
        catch (Throwable t) {
            Logger.log("acceptor init error", t);
            Exception.raise(t);
        }
    }
    
    public Acceptor setAcceptedCallBack(TCPAcceptedCallBack callBack) {
        this.acceptCallBack = callBack;
        return this;
    }

    @Override
    public void run() {
        // Counts only accepted connections, because rejected channels skip the increment; the same
        // number is the session id and the key for choosing a processor.
        int sessionId = 0;

        while (true) {
            try {
                int n = selector.select();

                if (n > 0) {
                    Iterator<SelectionKey> it = selector.selectedKeys().iterator();

                    while (it.hasNext()) {
                        SelectionKey key = it.next();

                        ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key
                                .channel();

                        SocketChannel channel = serverSocketChannel.accept();
                        
                        if(acceptCallBack.canAccept(channel) == false){
                            //当前ip是否允许被连接
                            Logger.log("ConnectionIpForbidden " + channel.socket().getInetAddress());
                            channel.close();
                            // The selector never clears its selected-key set itself, so a key left
                            // in it would be handled again on the next pass.
                            it.remove();
                            continue;
                        }
                        
                        // Round robin: with 3 processors, session ids 0, 1, 2 and 3 go to
                        // processors 0, 1, 2 and 0.
                        int processorNum = Math.abs(sessionId) % processors.length;

                        // The attachment is the Integer timeout set by bind for the server socket
                        // that reported the accept, so each bound address keeps its own timeout.
                        int ioTimeoutMillis = ((Integer) key.attachment()).intValue();

                        processors[processorNum].scheduleRegister(channel, sessionId,
                                ioTimeoutMillis);

                        sessionId++;

                        it.remove();
                    }
                }
            }
            catch (Throwable t) {
                // The error is logged and the loop goes on accepting; the selected keys are
                // cleared so the next select reports those still ready.
                Logger.log("acceptor run error", t);
                selector.selectedKeys().clear();
            }
        }
    }

    /**
     * Synchronized with listen so that the started check here and the flag set there cannot
     * interleave.
     */
    synchronized public Acceptor bind(InetSocketAddress bindAddress, int ioTimeoutMillis) {
        ServerSocketChannel serverSocketChannel = null;
        try {
            if (started) {
                Exception.raise("can not bind any address after starting");
            }

            serverSocketChannel = ServerSocketChannel.open();
            serverSocketChannel.configureBlocking(false);
            serverSocketChannel.socket().setReuseAddress(true);
            serverSocketChannel.socket().bind(bindAddress, SOCKET_BACKLOG);

            SelectionKey key = serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
            // A timeout of 0 means the default: bind(addr, 0) attaches 30000, and bind(addr, 5000)
            // attaches 5000.
            key.attach(ioTimeoutMillis != 0 ? ioTimeoutMillis : DEFAULT_IO_TIMEOUT_MILLIS);
        }
        catch (Throwable t) {
            Logger.log("acceptor bind error", t);
            // A channel that was opened but failed to bind or register is closed before the error
            // is passed on, so it does not hold the socket.
            if (serverSocketChannel != null) {
                try {
                    serverSocketChannel.close();
                }
                catch (Throwable tt) {
                    Logger.log("acceptor close error", tt);
                }
            }
            Exception.raise(t);
        }

        return this;
    }

    synchronized public void listen() {
        try {
            this.started = true;

            HandlerExecutor handlerExecutor = null;

            // Zero or more threads gives a pooled executor, where 0 makes a cached pool; a
            // negative count runs callbacks on the processor's own thread.
            if (this.handleThreads >= 0) {
                handlerExecutor = new HandlerExecutor(this.name, this.handleThreads, handler);
            }
            else {
                handlerExecutor = new HandlerPseudoExecutor(handler);
            }

            FilterEncodeProduct filterEncodeProduct = new FilterEncodeProduct();
            FilterDecodeProduct filterDecodeProduct = new FilterDecodeProduct(handlerExecutor);

            // A count of 0 or less falls back to the core count plus one, so a host with 8 cores
            // gets 9 processors.
            int processorCount = this.netThreads > 0 ? this.netThreads : Runtime.getRuntime()
                    .availableProcessors() + 1;

            this.processors = new Processor[processorCount];

            for (int i = 0; i < processorCount; ++i) {
                // All processors share one filter, one pair of filter products and one executor; i
                // is each processor's index.
                processors[i] = new Processor(this.name, this.filter, filterEncodeProduct,
                        filterDecodeProduct, handlerExecutor, i);
            }

            //
            // start acceptor await loop
            //

            new Thread(this, name + "-Acceptor").start();
        }
        catch (Throwable t) {
            Logger.log("acceptor listen error", t);
            Exception.raise(t);
        }
    }
}
