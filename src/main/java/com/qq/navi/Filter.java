package com.qq.navi;

import java.nio.ByteBuffer;

/**
 * 
 * 
 * 过滤器. <li> 默认情况下filter的encode/decode都是空实现, 当前是不对内容进行任何编解码.
 * 
 * 
 */
public class Filter {
    
    /**
     * Base filter with empty encode and decode; without an override no message reaches the handler
     * and nothing is written.
     */
    public Filter() {
        super();
    }

    /**
     * 解码.
     * 
     * @param session
     * @param input
     * @param decodeProduct
     */
    public void decode(Session session, ByteBuffer input, FilterDecodeProduct decodeProduct)
            throws Throwable {
    }

    /**
     * 编码
     * 
     * @param session
     * @param message
     * @param encodeProduct
     */
    public void encode(Session session, Object message, FilterEncodeProduct encodeProduct)
            throws Throwable {

    }
}
