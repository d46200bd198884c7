/*
 * Blocking TCP server that accepts connections on one port and gives each its own thread, where
 * the adapter handles it through SocketRequestImp and SocketResponseImp wrappers. Open sockets are
 * tracked in socketMap so stop() can close them. start() loops in the caller's thread until
 * stop(), called from another thread or from a handler, closes the listening socket.
 */
package com.cyvolio.netty.stat.util.net.imp;

import com.cyvolio.netty.stat.util.net.SocketAdapter;
import com.cyvolio.netty.stat.util.net.SocketService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class SocketServiceImp implements SocketService {

	private int threadCount;
	private int port;
	private volatile boolean isStop = false;
	private SocketAdapter adapter;
	private ServerSocket server;
	private Logger logger = Logger.getLogger(getClass());
	
	/**
	 * Concurrent map because handler threads remove entries while stop() iterates; keys are socket
	 * hashCode strings.
	 */
	private Map<String, Socket> socketMap = new ConcurrentHashMap<String, Socket>();
	

	@Override
	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}

	@Override
	public int getThreadCount() 
	{
		return threadCount;
	}

	@Override
	public void setPort(int port) {
		this.port = port;
		
	}

	@Override
	public int getPort() 
	{
		
		return port;
	}

	@Override
	public void setAdapter(SocketAdapter adapter) 
	{

		this.adapter = adapter;
		
	}

	@Override
	public SocketAdapter getAdapter() 
	{

		return this.adapter;
	}

	@Override
	public void start() throws IOException {
		
		if (this.getPort() == 0)
		{
			throw new IOException("port is null");
		}
		
		ServerSocket server = new ServerSocket();
		this.server = server;
		// Reusing the address lets a restart bind the port while old connections linger in
		// TIME_WAIT.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(this.getPort()));
		
		
		while (!isStop && !server.isClosed()) {
			if ( !server.isClosed() ) 
			{
				Socket newSocket = null;
				try 
				{
					newSocket = server.accept();
				} catch (SocketException ex)
				{
					// When stop() closes the server, accept throws SocketException; it is logged
					// here and the loop condition then ends start.
					logger.fatal("accept is closed", ex);
				}
			
				if (newSocket != null) {
					String id = String.valueOf(newSocket.hashCode());
					socketMap.put(id, newSocket);
					startThread(newSocket);
				}
			}

		}
		
	}

	@Override
	public void stop() throws IOException 
	{
		IOException ex = null;
		Iterator<Map.Entry<String, Socket>> iter = socketMap.entrySet().iterator();
		
		// 1.无论如何要将接口关闭。
		try
		{
			// Closed first so a thread blocked in accept wakes up; any failure here is ignored,
			// including a null server when start never ran.
			server.close();
		} catch (Throwable e) {
			
		}
		
		while (iter.hasNext()) {
			try
			{
				Map.Entry<String, Socket> m = iter.next();
				Socket socket = m.getValue();
				if(!socket.isClosed()){
					socket.close();
				}
				// An entry is removed only after its socket closes without error; a socket whose
				// close failed stays in the map, and only the last such IOException is rethrown.
				iter.remove();
			} catch (IOException e) {
				e.printStackTrace();
				ex = e;
			}
		}
		
		isStop = true;
		// isStop and the adapter's close run even when some socket closes failed, before that
		// exception is thrown.
		adapter.close();
		logger.fatal("SocketService is stopped...1");
		if (ex != null) {
			throw ex;
		}
 
	}

	private void startThread(final Socket newSocket) 
	throws IOException 
	{
		new Thread(new Runnable() {

			@Override
			public void run() {
					SocketRequestImp request = new SocketRequestImp();
					SocketResponseImp response = new SocketResponseImp();
					try {

					request.setSocket(newSocket);
					response.setSocket(newSocket);
					getAdapter().service(request, response);
				} catch (IOException ex) {
					ex.printStackTrace();
				}catch(OutOfMemoryError e)
				{
					// OutOfMemoryError is rethrown after the finally block's cleanup; other
					// runtime exceptions also end the thread after cleanup.
					e.printStackTrace();
					throw e;
				}finally {
					// 无论处理结果如何，都关闭socket并从socketMap中移除
					try 
					{
						if( newSocket != null )
						{
							// A socket that stop() already closed can be closed again without
							// effect.
							newSocket.close();
						}
						socketMap.remove(String.valueOf(newSocket.hashCode()));
					} catch (IOException e) {
						logger.info("socket closed failed");
						e.printStackTrace();
					}	
				}
			}
		}).start();
		if (logger.isDebugEnabled()) {
			logger.debug("accept a socket");
		}
		
	}
}
