/*
 * Lifecycle contract of the HTTP server: set port, adapter and thread count before start(); stop()
 * shuts it down.
 */
package com.cyvolio.netty.stat.util.net;

import java.io.IOException;

/**
 * 代表http服务器
 * 
 *
 */
public interface HttpService {

    public void setThreadCount(int threadCount);

    public int getThreadCount();

    public void setPort(int port);

    public int getPort();

    public void setAdapter(HttpAdapter adapter);

    public void start() throws IOException;

    public void stop() throws IOException;
}
