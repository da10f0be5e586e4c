package com.qq.navi;

/**
 * Session回调handler
 * 
 */
public class Handler {

    /**
     * 当一个已接受的连接或已发起的连接被初始化后被调用.
     * 
     * @param session
     */
	public void sessionOpened(Session session) throws Throwable {
	}

    /**
     * 当一个连接被断开后被调用.
     * 
     * @param session
     */
	public void sessionClosed(Session session) throws Throwable {
	}

    /**
     * session收到一个decode后的对象.
     * 
     * @param session
     * @param message
     */
	public void messageRecieved(Session session, Object message) throws Throwable {
	}

    /**
     * 当出错时发送错误.
     * 
     * @param session
     * @param t
     */
	public void exceptionCaught(Session session, Throwable t) throws Throwable {
	}
}
