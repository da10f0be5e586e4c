/*
 * Lets ExpireMap's cleaner thread ask whether a stored value should be dropped.
 */
package com.qq.navi.udp;

public interface Expirable {
	public boolean isExpired();
}
