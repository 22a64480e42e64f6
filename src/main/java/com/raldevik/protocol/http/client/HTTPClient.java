/*
 * Static helpers that check a location's availability through a fresh context and purge the
 * default configuration's cached servers.
 */
package com.raldevik.protocol.http.client;

import java.net.URI;

public class HTTPClient
{

  public static boolean isAvailable(URI location)
  {
    HTTPClientContext ctx = new HTTPClientContext();
    return ctx.isAvailable(location);
  }

  public static final void tearDown()
  {
    HTTPClientConfig.purgeDefaultServerInfo();
  }

}
