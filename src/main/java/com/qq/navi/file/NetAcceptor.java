/*
 * Starts a listening acceptor whose sessions send NetDataBuffer items instead of plain byte
 * buffers. listen builds one handler executor and one encode product and one decode product, then
 * fills a processor array with NetProcessor entries that all share them. Only after that does it
 * start the acceptor thread on this object.
 */
package com.qq.navi.file;

import com.qq.navi.Acceptor;
import com.qq.navi.FilterDecodeProduct;
import com.qq.navi.Handler;
import com.qq.navi.HandlerExecutor;
import com.qq.navi.HandlerPseudoExecutor;
import com.qq.navi.Logger;
import com.qq.navi.Processor;

public class NetAcceptor extends Acceptor {
	
	private NetFilter filter;
	
	public NetAcceptor(String name,
			NetFilter filter,
			Handler handler,
			int netThreads,
			int handleThreads) {
		
		super(name,filter,handler,netThreads,handleThreads);
		
		this.filter=filter;
	}
	
	public synchronized void listen()
	{
		try
		{
			started=true;
			HandlerExecutor handlerExecutor;
			// A negative handleThreads selects HandlerPseudoExecutor; zero or more builds a
			// HandlerExecutor with that thread count.
			if(handleThreads>=0)
			     handlerExecutor=new HandlerExecutor(name,handleThreads,handler);
			else
			     handlerExecutor=new HandlerPseudoExecutor(handler);
			NetFilterEncodeProduct filterEncodeProduct=
				new NetFilterEncodeProduct();
			FilterDecodeProduct filterDecodeProduct=
				new FilterDecodeProduct(handlerExecutor);
			// With netThreads of zero or less the count is cores plus one, so 8 cores give 9
			// processors.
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
			
			(new Thread(this,name+"-Acceptor")).start();
		}
		catch(Throwable t)
		{
			// The error is logged and then passed to the library's raise, while started stays
			// true.
			Logger.log("netacceptor listen error",t);
			com.qq.navi.Exception.raise(t);
		}
	}
}
