/*
 * Queues encoded buffers on the session's write queue and asks the session to schedule a write.
 */
package com.qq.navi;

import java.nio.ByteBuffer;

/**
 * From Object to byte[]...
 * 
 * 
 */
public class FilterEncodeProduct {

    public FilterEncodeProduct() {
        super();
    }

    public void add(Session session, ByteBuffer encodeProduct) {
        // Null or fully consumed buffers are ignored, so no empty write is scheduled.
        if (encodeProduct != null && encodeProduct.hasRemaining()) {
            session.getWriteQueue().offer(encodeProduct);
            session.scheduleWrite(true);
        }
    }
}
