/*
 * Passes each object decoded by a Filter to the handler executor as a received message.
 */
package com.qq.navi;

/**
 * From byte[] to Object...
 * 
 * 
 */
public class FilterDecodeProduct {

    private HandlerExecutor handlerExecutor;

    public FilterDecodeProduct(HandlerExecutor handlerExecutor) {
        super();
        this.handlerExecutor = handlerExecutor;
    }

    public void add(Session session, Object message) {
        // Null messages are dropped and never reach the handler.
        if (message != null) {
            handlerExecutor.messageRecieved(session, message);
        }
    }
}
