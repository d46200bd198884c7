package com.cyvolio.netty.stat.server.test;

import com.cyvolio.netty.stat.server.http.util.HttpServerParamsUtil;
import com.cyvolio.netty.stat.util.net.HttpService;
import com.cyvolio.netty.stat.util.net.imp.HttpServiceImp;

import org.apache.log4j.Logger;

/**
 * Entry point for the test HTTP server; abstract with a private constructor, so it is never
 * instantiated.
 */
public abstract class Bootstrap {

	private static Logger logger = Logger.getLogger(Bootstrap.class);
    private static final byte[] shutdownopt= { -1};

    private Bootstrap() {
        super();
    }

    /**
     * Main method, used to start or stop Web Server.
     */
    public static void main(String args[]) throws Throwable {
    	logger.info("main method start......");
    	
        // Any first argument containing "stop" or "shutdown" in any case selects stop, e.g.
        // "-STOP"; no argument or anything else starts the server.
        if ( (args != null) && (args.length > 0)
                && ((args[0].toLowerCase().indexOf("stop")>=0)||(args[0].toLowerCase().indexOf("shutdown")>=0))) {

            stop();

        } else {

            start();

        }

    }



    private static void stop() throws Throwable {

    }

    private static void start() throws Throwable {
    	
    	logger.info(">>>>>>>>>>>>>>>>>>>>服务器开始启动<<<<<<<<<<<<<<<<<<<<");
    	// A start failure is logged, not rethrown, so the completion message below is still
    	// written.
    	try 
	    {
    		HttpService service = new HttpServiceImp();
	        // 端口
    		service.setPort(Integer.valueOf(HttpServerParamsUtil.port));
    		PageViewAdapter adapter = PageViewAdapter.getInstance();
    		service.setAdapter(adapter);
    		service.start();
		} catch (Exception e) 
		{
			e.printStackTrace();
			logger.error(e.getMessage(),e);
		}
	    logger.info(">>>>>>>>>>>>>>>>>>>>服务器启动完毕<<<<<<<<<<<<<<<<<<<<");
     
    }



}
