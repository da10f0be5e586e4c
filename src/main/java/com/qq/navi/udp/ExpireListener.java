/*
 * Callback the ExpireMap cleaner runs with each value it removed as expired.
 */
package com.qq.navi.udp;

public interface ExpireListener<V> {
	public void onExpire(V value);
}
