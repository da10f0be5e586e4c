/*
 * Encoding base for NetSession, where subclasses override the NetSession overload, which does
 * nothing here.
 */
package com.qq.navi.file;

import com.qq.navi.Filter;
import com.qq.navi.FilterEncodeProduct;
import com.qq.navi.Session;

public class NetFilter extends Filter {

	public void encode(NetSession session, Object in, NetFilterEncodeProduct out) throws Throwable {
	}

	@Override
	public final void encode(Session session,Object in,FilterEncodeProduct out) throws Throwable {
		// The plain Session overload is final and always throws, so only NetSession encoding can
		// be used.
		throw new UnsupportedOperationException();
	}
	
}
