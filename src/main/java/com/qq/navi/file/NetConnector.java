/*
 * Lazily builds the client-side processors for sessions that send NetDataBuffer items. init uses
 * double-checked locking on started, so only the first caller creates the executor, the shared
 * encode and decode products and the NetProcessor array. started is set last, after the array is
 * filled.
 */
package com.qq.navi.file;

import com.qq.navi.Connector;
import com.qq.navi.FilterDecodeProduct;
import com.qq.navi.Handler;
import com.qq.navi.HandlerExecutor;
import com.qq.navi.HandlerPseudoExecutor;
import com.qq.navi.Processor;

public class NetConnector extends Connector {
	
	private NetFilter filter;
	
	public NetConnector(
			String name, 
			NetFilter filter,
			Handler handler,
			int netThreads,
			int handleThreads) {
		
		super(name,filter,handler,netThreads,handleThreads);
		
		this.filter=filter;
	}
	
	protected void init()
	{
		// The outer check skips the lock once started is set, and the inner check stops a thread
		// that waited on the lock from building everything a second time.
		if(!started)
		{
			synchronized(this)
			{
				if(!started)
				{
					HandlerExecutor handlerExecutor;
					if(handleThreads>=0)
					     handlerExecutor=new HandlerExecutor(name,handleThreads,handler);
					else
					     handlerExecutor=new HandlerPseudoExecutor(handler);
					NetFilterEncodeProduct filterEncodeProduct=
						new NetFilterEncodeProduct();
					FilterDecodeProduct filterDecodeProduct=
						new FilterDecodeProduct(handlerExecutor);
					// Sizing matches the acceptor: netThreads if positive, otherwise cores plus
					// one.
					int processorCount=(netThreads>0)?netThreads:
						(Runtime.getRuntime().availableProcessors()+1);
					processors=new Processor[processorCount];
					for(int i=0;i<processorCount;i++)
						processors[i]=new NetProcessor(name,
								filter,
								filterEncodeProduct,
								filterDecodeProduct,
								handlerExecutor,
								i);
					started=true;
				}
			}
		}
	}
}
