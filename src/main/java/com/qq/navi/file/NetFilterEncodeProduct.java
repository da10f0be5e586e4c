/*
 * Queues encoded buffers on a NetSession and asks its processor for a write.
 */
package com.qq.navi.file;

import com.qq.navi.FilterEncodeProduct;

public class NetFilterEncodeProduct extends FilterEncodeProduct {

	public void add(NetSession session,NetDataBuffer buf)
	{
		// Null or already empty buffers are dropped without scheduling a write.
		if((buf != null) && buf.hasRemaining())
		{
			session.getNetWriteQueue().offer(buf);
			session.scheduleWrite(true);
		}
	}
}
