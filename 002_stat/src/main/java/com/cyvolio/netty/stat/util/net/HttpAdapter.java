/*
 * Callback that fills the HttpResponse for one HttpRequest.
 */
package com.cyvolio.netty.stat.util.net;

import java.io.IOException;

public interface HttpAdapter {

	public void service(HttpRequest request, HttpResponse response) throws IOException;
}
