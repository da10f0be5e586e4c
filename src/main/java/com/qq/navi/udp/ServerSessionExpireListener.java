/*
 * Closes each server session the session recycler's map reports as expired.
 */
package com.qq.navi.udp;

public class ServerSessionExpireListener implements ExpireListener<UDPSession> {

	@Override
	public void onExpire(UDPSession session) {
		session.close(true);		
	}

}
