/*
 * Runs every Handler callback directly on the calling thread, with no pool. A failure in
 * sessionOpened, sessionClosed or messageRecieved goes to exceptionCaught. That method logs it,
 * calls the handler's exceptionCaught and only logs anything that call throws.
 */
package com.qq.navi;

/**
 * 伪的回调执行类. 使用本身的线程进行回调.
 * 
 */
public class HandlerPseudoExecutor extends HandlerExecutor {

    /**
     * Kept here because the parent's handler field is private and its no-argument constructor
     * leaves it null.
     */
    private Handler handler;

    public HandlerPseudoExecutor(Handler handler) {
        super();
        this.handler = handler;
    }

    public void sessionOpened(Session session) {
        try {
            handler.sessionOpened(session);
        } catch (Throwable t) {
            this.exceptionCaught(session, t);
        }
    }

    public void sessionClosed(Session session) {
        try {
            handler.sessionClosed(session);
        } catch (Throwable t) {
            this.exceptionCaught(session, t);
        }
    }

    public void messageRecieved(Session session, Object message) {
        try {
            handler.messageRecieved(session, message);
        } catch (Throwable t) {
            this.exceptionCaught(session, t);
        }
    }

    public void exceptionCaught(Session session, Throwable t) {
        try {
            Logger.log("common caught error", t);

            handler.exceptionCaught(session, t);
        } catch (Throwable tt) {
            Logger.log("handler exceptionCaught error", tt);
        }
    }
}
