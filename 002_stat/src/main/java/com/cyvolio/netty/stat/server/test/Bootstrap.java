/*
 * Entry point that either starts the page-view HTTP server with a local shutdown listener, or, run
 * as a separate process, asks a running server to stop. Starting builds an HttpServiceImp with a
 * PageViewAdapter on the configured port. It then runs a SocketServiceImp on the shutdown port in
 * a thread of its own. Stopping connects to that port and sends the marker byte, which makes the
 * listener stop both services.
 */
package com.cyvolio.netty.stat.server.test;

import com.cyvolio.netty.stat.server.http.util.HttpServerParamsUtil;
import com.cyvolio.netty.stat.util.net.HttpService;
import com.cyvolio.netty.stat.util.net.SocketAdapter;
import com.cyvolio.netty.stat.util.net.SocketRequest;
import com.cyvolio.netty.stat.util.net.SocketResponse;
import com.cyvolio.netty.stat.util.net.SocketService;
import com.cyvolio.netty.stat.util.net.imp.HttpServiceImp;
import com.cyvolio.netty.stat.util.net.imp.SocketServiceImp;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

public abstract class Bootstrap {

	private static Logger logger = Logger.getLogger(Bootstrap.class);
    /**
     * Marker byte that stop() sends and the shutdown listener compares against; both processes run
     * this class, so they share the value.
     */
    private static final byte[] shutdownopt= { -1};

    private Bootstrap() {
        super();
    }

    /**
     * Main method, used to start or stop Web Server.
     */
    public static void main(String args[]) throws Throwable {
    	logger.info("main method start......");
    	
        // Any first argument containing "stop" or "shutdown", in any letter case, selects stop,
        // e.g. "-Shutdown"; no argument or anything else starts the server.
        if ( (args != null) && (args.length > 0)
                && ((args[0].toLowerCase().indexOf("stop")>=0)||(args[0].toLowerCase().indexOf("shutdown")>=0))) {

            stop();

        } else {

            start();

        }

    }



    private static void stop() throws Throwable {
    	// The running server's shutdown port stops it on this byte.
    	Socket socket = new Socket("localhost", Integer.valueOf(HttpServerParamsUtil.shutdownPort));
    	socket.getOutputStream().write(shutdownopt);
    	socket.close();
    }

    private static void start() throws Throwable {
    	
    	logger.info(">>>>>>>>>>>>>>>>>>>>服务器开始启动<<<<<<<<<<<<<<<<<<<<");
    	try 
	    {
    		HttpService service = new HttpServiceImp();
	        // 端口
    		service.setPort(Integer.valueOf(HttpServerParamsUtil.port));
    		PageViewAdapter adapter = PageViewAdapter.getInstance();
    		service.setAdapter(adapter);
    		service.start();
    		// The shutdown port: one byte equal to shutdownopt[0] stops both services, and with
    		// them the last non-daemon threads, so the process ends.
    		final SocketService shutdown = new SocketServiceImp();
    		shutdown.setPort(Integer.valueOf(HttpServerParamsUtil.shutdownPort));
    		shutdown.setAdapter(new SocketAdapter() {
    			@Override
    			public void service(SocketRequest request, SocketResponse response) throws IOException {
    				// read() returns 0 to 255, or -1 at end of stream, so the byte -1 must be
    				// masked to 255; comparing with -1 directly would also fire on a connection
    				// that closes without data.
    				if (request.getInputStream().read() == (shutdownopt[0] & 0xff)) {
    					service.stop();
    					shutdown.stop();
    				}
    			}

    			@Override
    			public void close() {
    				logger.info("shutdown port closed");
    			}
    		});
    		// SocketServiceImp.start blocks, so it runs on its own thread.
    		new Thread(new Runnable() {
    			@Override
    			public void run() {
    				try {
    					shutdown.start();
    				} catch (IOException e) {
    					logger.error(e.getMessage(), e);
    				}
    			}
    		}, "shutdown").start();
		} catch (Exception e) 
		{
			// Startup failures are only logged here; the completion message below is logged either
			// way.
			e.printStackTrace();
			logger.error(e.getMessage(),e);
		}
	    logger.info(">>>>>>>>>>>>>>>>>>>>服务器启动完毕<<<<<<<<<<<<<<<<<<<<");
     
    }



}
