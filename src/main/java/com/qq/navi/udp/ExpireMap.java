/*
 * Concurrent map whose values decide their own expiry. A background thread, started by the
 * constructor, scans every key, removes the expired values and hands each to the listener. It then
 * sleeps cleanInterval milliseconds and scans again. put, get, remove and clear act on the same
 * ConcurrentHashMap the thread scans, so they can run while a scan is in progress.
 */
package com.qq.navi.udp;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ExpireMap <K, V extends Expirable> {

	private final Map<K, V> map = new ConcurrentHashMap<K, V>();
	
	private static final int DEFAULT_CLEAN_INTERVAL = 10;
	
	private final ExpireListener<V> listener;
	
	private final Expirer expirer;
	
	private final int cleanInterval;
	
	public ExpireMap(ExpireListener<V> listener) {
		this(listener, DEFAULT_CLEAN_INTERVAL);
	}
	
	public ExpireMap(ExpireListener<V> listener, int cleanInterval) {
		this.listener = listener;
		this.cleanInterval = cleanInterval;
		expirer = new Expirer();
		expirer.start();
	}
	
	public V put(K key, V value){
		return map.put(key, value);
	}
	
	public V remove(K key){
		return map.remove(key);
	}
	
	public void clear(){
		map.clear();
	}
	
	public V get(K key){
		return map.get(key);
	}
	
	private class Expirer extends Thread{
		public Expirer() {
			this.setName("ExpireMap-Expirer");
		}
		public void run(){
			for (;;) {
				try {
					Set<K> keys = map.keySet();
					V value = null;
					// The key view is weakly consistent, so entries added or removed during the
					// scan do not break the iteration.
					for (K key : keys) {
						value = map.get(key);
						if(value != null && value.isExpired()){
							// Removed before the listener runs, so a get during onExpire already
							// misses the entry; a value put meanwhile under the key stays.
							if(map.remove(key, value))
								listener.onExpire(value);
						}
					}
					sleep(cleanInterval);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
}
