/*
 * Runs the selector side for NetSession connections: it registers accepted channels and drains
 * each session's NetDataBuffer queue into its socket. register configures the channel, attaches a
 * new NetSession to the key and reports it opened. write clears the scheduled flag and write
 * interest first, sends queued buffers in order, and turns both back on if data is left. The close
 * marker ends the drain and schedules the key's cancellation.
 */
package com.qq.navi.file;

import com.qq.navi.FilterDecodeProduct;
import com.qq.navi.HandlerExecutor;
import com.qq.navi.Logger;
import com.qq.navi.Processor;
import com.qq.navi.Ternary;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NetProcessor extends Processor implements Runnable {
	
	private NetFilter filter;
	
	/**
	 * create
	 */
	public NetProcessor(String name,
			NetFilter filter,
			NetFilterEncodeProduct filterEncodeProduct,
			FilterDecodeProduct filterDecodeProduct,
			HandlerExecutor handlerExecutor,
			int number) {
	  super(name,filter,filterEncodeProduct,filterDecodeProduct,handlerExecutor,number);

	  this.filter=filter;
	}
	
	/**
	 * write
	 */
	protected void write(SelectionKey key,long now)
	{
		// A cancelled key has no usable channel, so the write is skipped.
		if(!key.isValid())return;
		
		NetSession session=(NetSession)(key.attachment());
		try
		{
			//该连接已不是写任务的待评定者
			session.scheduleWrite(false);
			//由于只要不忙就是interestedInWrite,充许写任务执行时还有入队列构成非空队列
			//再次失去interestedInWrite后只能重新等待发出写任务
			//不这样做则interestedInWrite会一直不取消
			setInterestedInWrite(key,false);
			SocketChannel channel=(SocketChannel)key.channel();
			int write=0;
			ConcurrentLinkedQueue<NetDataBuffer> queue=session.getNetWriteQueue();
			NetDataBuffer buff = null;
			// peek leaves a buffer queued until it is fully sent, so a partial write resumes from
			// it on the next call.
			while((buff=queue.peek())!=null)
			{
				if(buff == NetDataBuffer.CLOSE_DATA) {
					// Data queued after the close marker is discarded, each buffer closed.
					while((buff=queue.poll())!=null)
						buff.close();
					//取消连接
					scheduleCancel(key);
					break;
				}
				long n=0;
				// Up to 32 attempts are made while write returns zero or less; if the socket still
				// takes nothing, the drain stops and waits for the next write event.
				for(int i=0;(i<32)&&((n=buff.write(channel))<=0);i++);
				if(n == 0)
					break;
				write+=n;
				// Only a fully sent buffer is removed and closed, which also releases its file if
				// it has one.
				if(!buff.hasRemaining()){
					queue.poll();
					buff.close();
				}
			}
			// Statistics change only when some bytes went out during this call.
			if(write>0)
			{
				session.setLastWriteTime(now);
				session.increaseWriteBytes(write);
			}
			// buff is non-null only when the socket stopped taking data with a buffer still
			// queued; after the close marker or an emptied queue it is null.
			if(buff!=null)
			{
				//如果发现队列非空了则置interestedInWrite
				setInterestedInWrite(key,true);
				//再次发起写任务
				session.scheduleWrite(true);
			}
		}
		catch(Throwable t)
		{
			// Any failure closes the session at once, discarding its queue, before the handler is
			// told.
			session.close(true);
			handlerExecutor.exceptionCaught(session,t);
		}
	}
	
	/**
	 * register
	 */
	protected void register(
			Ternary<Integer,SocketChannel,Integer> registerTernary,
			long now)
	{
		try
		{
			int sessionId=registerTernary.first;
			SocketChannel socketChannel=registerTernary.second;
			int ioTimeoutMillis=registerTernary.third;
			// The channel must be non-blocking before it can be registered with the selector.
			socketChannel.configureBlocking(false);
			socketChannel.socket().setReuseAddress(true);
			socketChannel.socket().setTcpNoDelay(true);
			socketChannel.socket().setKeepAlive(true);
			// Only read interest is set here; write interest is turned on later through
			// setInterestedInWrite.
			SelectionKey key=socketChannel.register(selector,
					SelectionKey.OP_READ);
			NetSession session=new NetSession(sessionId,
					key,
					this,
					filter,
					(NetFilterEncodeProduct)filterEncodeProduct,
					handlerExecutor,
					ioTimeoutMillis);
			// The session is attached before sessionOpened, so the key already leads to it when
			// the handler runs.
			key.attach(session);
			session.setOpenTime(now);
			handlerExecutor.sessionOpened(session);
		}
		catch(Throwable t)
		{
			// A failed registration is logged and its channel closed.
			Logger.log("processor register error",t);
			try
			{
				registerTernary.second.close();
			}
			catch(Throwable tt)
			{
				Logger.log("processor close channel error",tt);
			}
		}
	}
	
}
