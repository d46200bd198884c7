/*
 * Contract of a raw TCP server that passes each accepted connection to a SocketAdapter; set port
 * and adapter before start(), which runs until stop().
 */
package com.cyvolio.netty.stat.util.net;

import java.io.IOException;

/**
 * 代表Socket服务器
 * 
 *
 */
public interface SocketService {

    public void setThreadCount(int threadCount);

    public int getThreadCount();

    public void setPort(int port);

    public int getPort();

    public void setAdapter(SocketAdapter adapter);

    public SocketAdapter getAdapter();

    public void start() 
    throws IOException;

    public void stop() 
    throws IOException;
}
