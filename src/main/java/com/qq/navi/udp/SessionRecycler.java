/*
 * Keeps server UDP sessions in an ExpireMap keyed by their (local, remote) address pair, so later
 * datagrams from the same peer find the same session. Sessions that expire go to the listener. One
 * shared instance, built lazily under the class lock, serves every acceptor processor.
 */
package com.qq.navi.udp;

import java.net.SocketAddress;
import java.util.ArrayList;

public class SessionRecycler {

	private ExpireMap<ArrayList<SocketAddress>, UDPSession> sessions;

	private static final int DEFAULT_SERVER_SESSION_CLEAN_INTERVAL = 10;

	private ExpireListener<UDPSession> expireListener;

	private static SessionRecycler DEFAULT_SERVER_SESSION_RECYCLER;

	private SessionRecycler(ExpireListener<UDPSession> listner, int cleanTime){
		// Zero or a negative interval falls back to 10 ms between expiry scans.
		if(cleanTime <= 0){
			cleanTime = DEFAULT_SERVER_SESSION_CLEAN_INTERVAL;
		}
		this.expireListener = listner;
		sessions = new ExpireMap<ArrayList<SocketAddress>, UDPSession>(this.expireListener, cleanTime);
	}

	public static SessionRecycler getServerSessioinRecycler(){
		if(DEFAULT_SERVER_SESSION_RECYCLER == null){
			synchronized(SessionRecycler.class){
				if(DEFAULT_SERVER_SESSION_RECYCLER == null){
					DEFAULT_SERVER_SESSION_RECYCLER = 
						new SessionRecycler(new ServerSessionExpireListener(), DEFAULT_SERVER_SESSION_CLEAN_INTERVAL);
				}
			}
		}
		return DEFAULT_SERVER_SESSION_RECYCLER;
	}

	/**
	 * A fresh list works as a key because ArrayList equality and hashing go by elements in order,
	 * so the same address pair always finds the same entry.
	 */
	private ArrayList<SocketAddress> getKey(SocketAddress local, SocketAddress remote){
		ArrayList<SocketAddress> key = new ArrayList<SocketAddress>(2);
		key.add(local);
		key.add(remote);
		return key;
	}

	public UDPSession recycleSession(SocketAddress local, SocketAddress remote){
		return sessions.get(getKey(local, remote));
	}

	public UDPSession addSession(SocketAddress local, SocketAddress remote, UDPSession ss){
		return sessions.put(getKey(local, remote), ss);
	}
}
