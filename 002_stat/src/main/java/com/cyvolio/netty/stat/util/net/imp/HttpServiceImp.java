/*
 * Adapter from the HttpService contract to WebServer. The setters store port, adapter and thread
 * count; start() checks them and hands them to a new WebServer, and stop() shuts that server down.
 * main is a self-contained demo: it sets up a fixed greeting-page adapter on port 8080 and stops
 * the service from a second thread after five seconds.
 */
package com.cyvolio.netty.stat.util.net.imp;

import com.cyvolio.netty.stat.server.http.WebServer;
import com.cyvolio.netty.stat.util.net.HttpAdapter;
import com.cyvolio.netty.stat.util.net.HttpCookie;
import com.cyvolio.netty.stat.util.net.HttpRequest;
import com.cyvolio.netty.stat.util.net.HttpResponse;
import com.cyvolio.netty.stat.util.net.HttpService;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class HttpServiceImp implements HttpService {

    private Logger logger = Logger.getLogger(getClass());
    private WebServer server;
    private HttpAdapter adapter;
    private int port;
    /**
     * Stays 0 unless setThreadCount is called, and is passed unchanged to WebServer.startup.
     */
    private int threadCount;

    @Override
    public int getPort() 
    {
        return port;
    }

    @Override
    public void setAdapter(HttpAdapter adapter) 
    {
        this.adapter = adapter;
    }

    @Override
    public void setPort(int port) 
    {
        this.port = port;
    }

    @Override
    public void start() throws IOException 
    {
        // Missing configuration is logged at fatal level and start returns normally without a
        // server, so callers see no exception; a later stop() then only logs an error.
        if (this.adapter == null) 
        {
            logger.fatal("HttpAdapter is null");
            return;
        }
        if (this.port == 0) 
        {
            logger.fatal("port is null");
            return;
        }
        // A fresh WebServer is created on every start call, replacing the reference that stop()
        // shuts down.
        server = new WebServer(adapter);
        server.startup(port, threadCount);
    }

    @Override
    public void stop() throws IOException 
    {

        // Calling stop before a successful start is tolerated; it only logs.
        if (server == null) 
        {
            logger.error("HTTP Server is not started....1");
        }
        else
        {
            server.shutdown();
        }

    }

    @Override
    public int getThreadCount() 
    {
        return threadCount;
    }

    @Override
    public void setThreadCount(int threadCount) 
    {

        this.threadCount = threadCount;
    }

    public static void main(String args[]) 
    {
        final Logger log = Logger.getLogger("main");
        final HttpServiceImp service = new HttpServiceImp();
        service.setAdapter(new HttpAdapter() {
            @Override
            public void service(HttpRequest request, HttpResponse response)
                    throws IOException {
                HttpCookie c = request.getCookie("key");
                // The demo logs and sets key=01 when no cookie arrives; a request that sends the
                // cookie back is logged as key=value instead.
                if (c == null) {
                    log.debug("Cookie is " + c);
                    // 设置cookie
                    HttpCookie cookie = new HttpCookie("key", "01");
                    cookie.setDomain(".www.test.com");
                    cookie.setMaxAge(15);
                    cookie.setVersion(1);
                    cookie.setPath("/");
                    response.addCookie(cookie);
                } else {
                    log.debug(c.getName() + "=" + c.getValue());
                }

                response.setHeader("Content-Type", "text/html");
                StringBuffer strBf = new StringBuffer();
                strBf.append("<html>").append("\r\n");
                strBf.append("<head>").append("\r\n");
                strBf.append("</head>").append("\r\n");
                strBf.append("<body>").append("\r\n");
                strBf.append("Hello world~!").append("\r\n");
                strBf.append("</body>").append("\r\n");
                strBf.append("</html>").append("\r\n");
                response.doWrite(ByteBuffer.wrap(strBf.toString().getBytes()));
            }

        });
        service.setPort(8080);
        try {
            service.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // This thread sleeps 5000 ms, then calls stop, so the demo server shuts down about five
        // seconds after the thread begins.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                    service.stop();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }

        }).start();
    }
}
