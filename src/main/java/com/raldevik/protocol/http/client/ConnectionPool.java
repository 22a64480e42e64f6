/*
 * Declares the single callback through which a connection is handed back for pooling.
 */
package com.raldevik.protocol.http.client;

import com.raldevik.protocol.TransportException;

public interface ConnectionPool
{

  void putConnection(HTTPClientConnection conn)
    throws TransportException;

}
