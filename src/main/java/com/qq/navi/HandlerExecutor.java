/*
 * Runs Handler callbacks on a thread pool instead of the calling thread. Each public method wraps
 * its event in a Runnable and submits it to the pool. Any throwable from a callback goes to
 * safeCallExceptionCaught, which logs it and calls the handler's exceptionCaught, swallowing
 * anything that call throws. When the pool has more than one thread, two events submitted in order
 * may run at the same time or finish out of order.
 */
package com.qq.navi;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 异步的回调执行线程池实现
 * 
 */
public class HandlerExecutor {

    private ExecutorService executorService;

    private Handler         handler;

    /**
     * Task that reports an error on a pool thread through the same safe path used for callback
     * failures.
     */
    private class ExceptionCaught implements Runnable {

        private Session   session;

        private Throwable t;

        public ExceptionCaught(Session session, Throwable t) {
            super();
            this.session = session;
            this.t = t;
        }

        @Override
        public void run() {
            safeCallExceptionCaught(this.session, this.t);
        }
    }

    private class MessageRecieved implements Runnable {

        private Session session;

        private Object  message;

        public MessageRecieved(Session session, Object message) {
            super();
            this.session = session;
            this.message = message;
        }

        @Override
        public void run() {
            try {
                handler.messageRecieved(session, message);
            } catch (Throwable e) {
                safeCallExceptionCaught(session, e);
            }
        }
    }

    /**
     * The session is destroyed in the finally block, even if the handler's sessionClosed throws.
     */
    private class SessionClosed implements Runnable {

        private Session session;

        public SessionClosed(Session session) {
            super();
            this.session = session;
        }

        @Override
        public void run() {
            try {
                handler.sessionClosed(session);
            } catch (Throwable e) {
                safeCallExceptionCaught(session, e);
            } finally {
                session.destroy();
            }
        }
    }

    private class SessionOpened implements Runnable {

        private Session session;

        public SessionOpened(Session session) {
            super();
            this.session = session;
        }

        @Override
        public void run() {
            try {
                handler.sessionOpened(session);
            } catch (Throwable e) {
                safeCallExceptionCaught(session, e);
            }
        }
    }

    /**
     * Names pool threads name-Executor-0, name-Executor-1 and so on, with a separate counter for
     * each executor.
     */
    private static class ExecutorThreadFactory implements ThreadFactory {

        private AtomicInteger number = new AtomicInteger(0);

        private String        name;

        public ExecutorThreadFactory(String name) {
            super();
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, name + "-Executor-" + number.getAndIncrement());
        }
    }

    /**
     * 构造一个空的HandlerExecutor, 供子类使用.
     */
    public HandlerExecutor() {
        // Leaves executorService and handler null, so a subclass must override every public method
        // that would use them.
        super();
    }

    /**
     * 构造一个HandlerExecutor
     * 
     * @param threads 如果数量大于0, 则创建一个fixed大小的多线程 <br>
     *            否则创建一个cached的多线程 <br>
     */
    public HandlerExecutor(String name, int threads,Handler handler) {
        super();

        ExecutorThreadFactory executorThreadFactory = new ExecutorThreadFactory(name);

        // A positive count gives a fixed pool of that size; 0 or a negative count gives a cached
        // pool that grows as needed.
        this.executorService = threads > 0 ? Executors.newFixedThreadPool(threads,
                executorThreadFactory) : Executors.newCachedThreadPool(executorThreadFactory);

        this.handler = handler;
    }

    /**
     * 添加一个异常回调事件
     * 
     * @param session
     * @param t
     */
    public void exceptionCaught(Session session, Throwable t) {
        executorService.submit(new ExceptionCaught(session, t));
    }

    /**
     * 添加一个消息收到事件
     * 
     * @param session
     * @param message
     */
    public void messageRecieved(Session session, Object message) {
        executorService.submit(new MessageRecieved(session, message));
    }

    /**
     * 添加一个会话关闭事件
     * 
     * @param session
     */
    public void sessionClosed(Session session) {
        executorService.submit(new SessionClosed(session));
    }

    /**
     * 添加一个会话打开事件
     * 
     * @param session
     */
    public void sessionOpened(Session session) {
        executorService.submit(new SessionOpened(session));
    }

    /**
     * exceptionCaught由于也是回调了,因此这里需要做一下safeCall...
     */
    private void safeCallExceptionCaught(Session session, Throwable t) {
        // Logs first, so the error is recorded even if the handler's own exceptionCaught throws.
        try {
            Logger.log("common caught error", t);
            handler.exceptionCaught(session, t);
        } catch (Throwable tt) {
            Logger.log("handler exceptionCaught error", tt);
        }
    }
    
    
}
