package com.raldevik.protocol.http.server;

import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.http.HTTP;
import com.raldevik.util.StackTrace;
import com.raldevik.util.pool.Pool;
import com.raldevik.util.pool.Poolable;
import com.raldevik.util.text.TextManager;

import java.net.Socket;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread that manages an HTTP request.
 *
 */
final class HTTPWorker implements Runnable, Poolable {

  /**
   * Constructor HTTPWorker.
   */
  HTTPWorker(Pool workers, HTTPHandler handler) {
    m_pool = workers;
    m_handler = handler;
  }

  /**
   * Tells whether the connection should
   * stay alive for another request
   */
  public boolean isKeepAlive() {
    // Keep-alive also ends once destroy has cleared m_keepGoing, whatever the request asked for.
    return m_keepGoing && m_keepAlive;
  }

  /**
   * Set IsKeepAlive
   **/
  public void setKeepAlive(boolean val) {
    m_keepAlive = val;
  }

  /**
   * Get the connection
   */
  public HTTPServerConnection getConnection() {
    return m_conn;
  }

  /**
   * Get the request stream
   */
  public HTTPServerRequest getRequest() {
    return m_request;
  }

  /**
   * Get the response stream
   */
  public HTTPServerResponse   getResponse() { return m_response; }

  /**
   * Assign a socket to this worker to begin processing of a request.
   */
  void assign(Socket s, int security) throws TransportException {
    // start() must run before assign or destroy, because both lock on m_thread. The notify wakes
    // the worker's wait in run.
    synchronized(m_thread) {
      m_conn.assign(s, security);
      m_thread.notify();
    }
  }

  /**
   * Run method for the worker
   */
  public void run() {
    try {
      m_keepGoing = true;

      do {
        synchronized(m_thread) {
          try {
            m_inProgress = false;

            // The wait is retried until a socket is assigned or destroy is called, which also
            // covers spurious wakeups.
            while(m_keepGoing == true && m_conn.assigned() == false) {
              m_thread.wait();
            }

            if(m_keepGoing == false) {
              return;
            }

            m_inProgress = true;
          } catch(InterruptedException ex) {
            // After an interrupt the flags are checked again at the top of the loop.
            continue;
          }
        }

        handleRequest();
        // The worker goes back to the pool only after its connection is finished.
        m_pool.putPoolable(this);
      } while(true);
    } catch(Throwable t) {
      // Any escaping Throwable removes the worker from the pool and ends its thread. ThreadDeath
      // is rethrown.
      m_pool.destroyed(this);
      logger.severe("Internal error, unhandled exception:\n" + StackTrace.getStackTrace(t));

      if(t instanceof ThreadDeath) {
        throw (ThreadDeath)t;
      } else {
        return;
      }
    }
  }

  /**
   * Handles all requests from the client
   */
  protected void handleRequest() {
    int requests = 0;

    try {
      // Each connection gets a 15000 ms (15 s) read timeout, which leads to the reason-8 path.
      m_conn.setTimeout(15000L);
      m_keepAlive = true;

      // Continue handling information on the same connection
      while(m_keepAlive) {
        // The request count is used only in log messages.
        requests++;
        // The request and response objects are reused, so both are cleared before each request.
        m_request.clear();
        m_response.clear();

        try {
          m_request.beginRequest();
          // Interim responses must go out before the handler runs, so a client waiting for 100
          // sends its body.
          handleProvisionalResponse();
          if(logger.isLoggable(Level.FINEST)) {
            logger.finest(
              MessageFormat.format(
                "Request {0} from {1} for {2} (with {3})", requests + "",
                                   m_conn.getRemoteName(), m_request.getResource(),
                                   HTTP.Protocol.getSecurityName(m_conn.security())));
          }

          try {
            m_handler.handleRequest(m_request, m_response);
          } catch(ThreadDeath t) {
            throw t;
          } catch(HTTPServerException ex) {
            // A handler's own HTTPServerException passes through with its status. Anything else
            // becomes a 500 without a stack trace in the page.
            throw ex;
          } catch(Throwable t) {
            logger.warning(
              MessageFormat.format("request handler for {0} failed:\n{1}",
                                   m_request.getResource(), StackTrace.getStackTrace(t)));
            throw new HTTPServerException(500, // Internal Server Error
              "request handler failed",
              errors.getText("handler-for-failed",
                        new Object[] {m_request.getResource()}), t, false);
          }

          // A handler that returns without sending anything gets a 500 in its place.
          if(m_response.isSent() == false) {
            throw new HTTPServerException(500,
              "request handler failed to generate a response",
                                            errors.getText("handler-for-failed2",
                                                new Object[] {m_request.getResource()}));
          }
        } catch(HTTPServerException ex) {
          // An error page is sent only if no response has gone out, since a second status line
          // after a finished response would corrupt the stream.
          if(m_conn.isConnected() && m_response.isSent() == false) {
            m_response.sendError(ex);
          }
        }
      }

      // Disconnect after no more work
      m_conn.disconnect();
    } catch(TransportException ex) {
      // Unwinding first turns keep-alive off before the failure is logged.
      unwind();

      switch(ex.getReason()) {
        case MessageException.CONNECTION_RESET: // connection reset by the client; nothing to log
          break;

        case MessageException.TIMEOUT:
          // Timeouts are not logged while the worker is being destroyed.
          if(m_keepGoing) {
            logger.info(
              MessageFormat.format("client from {0} timed out", m_request.getAuthority()));
          }

          break;

        default:
          logger.warning(
            MessageFormat.format("client from {0} unexpected error:\n{1}",
                                 m_request.getAuthority(), StackTrace.getStackTrace(ex)));
      }
    } catch(ThreadDeath t) {
      unwind();

      // Nothing to do but pass this on (can't run requests)
      throw t;
    } catch(Throwable t) {
      unwind();

      // Shed this request
      logger.warning("Unexpected exception:\n" + StackTrace.getStackTrace(t));
    }
  }

  /**
   * Generate any provisional (100 or 101) responses that the client might
   * expect before formally responding back to the request.
   */
  private void handleProvisionalResponse() throws TransportException {
    // security 0: plain connection without TLS
    if(m_conn.security() == 0) {
      // The TLS upgrade is offered only on a plain connection and only for requests the handler
      // marks sensitive; otherwise the Upgrade header is ignored.
      if(m_request.wantsTLSUpgrade()) {

        if ( m_handler.isSensitive(m_request)) {

          if(logger.isLoggable(Level.FINE)) {
            logger.fine(
            MessageFormat.format("Upgrading connection from {0} to TLS/1.0",
                                 m_conn.getRemoteName()));
          }
          m_response.setStatus(101); // Switching Protocols
          // Both values are appended to one Upgrade header, with TLS/1.0 listed first.
          m_response.setOrAppendHeader(HTTP.Header.UPGRADE, "TLS/1.0");
          m_response.setOrAppendHeader(HTTP.Header.UPGRADE, HTTP.Protocol.VERSION_1_1);
          m_response.send();
          // The response is cleared after each interim reply, so the final response starts at 200
          // without the Upgrade header.
          m_response.clear();
          m_conn.upgradeToTLS();
        }
      }
    }

    // 100 Continue is always granted when asked for; the server never refuses at this stage.
    if(m_request.expects100Continue()) {
      if(logger.isLoggable(Level.FINEST)) {
        logger.finest(MessageFormat.format(
          "request from {0} expected {1}", m_conn.getRemoteName(),
                            "100-continue"));
      }

      m_response.setStatus(100); // Continue
      m_response.send();
      m_response.clear();
    } // End if
  }

  /**
   * Called when this object is in use.
   */
  public void markInUse() {
    // intentionally empty
  }

  /**
   * Called when this object is no longer in use.
   */
  public void markIdle() {
    // intentionally empty
  }

  /**
   * Called when this object is first created.  Start the thread that runs
   * this object.
   */
  public void start() {
    // Each new worker's thread gets the next number in its name.
    m_thread = new Thread(this, "HTTPWorker {" + s_workerNumber++ + "}");
    m_thread.start();
  }

  /**
   * Called when this object is being destroyed.  Stop the thread that runs
   * this object and wait for it to end.
   */
  public void destroy() {
    synchronized(m_thread) {
      m_keepGoing = false;

      // Only a thread handling a request is interrupted; an idle one is waiting on m_thread and is
      // woken by notify.
      if(m_inProgress) {
        m_thread.interrupt();
      } else {
        m_thread.notify();
      }

      // The join is retried after each interrupt, so destroy returns only once the thread has
      // ended.
      while(m_thread.isAlive() == true) {
        try {
          m_thread.join();
        } catch(InterruptedException ex) {
          // Intentionally ignore this
        }
      }
    }
  }


  /**
   * Returns parameters of a complex worker to initial values
   * to prepare for a new request.
   */
  public void unwind() {
    // Keep-alive is turned off so the request loop ends after the current step.
    m_conn.unwind();
    setKeepAlive(false);
  }

  private static final Logger logger           = Package.logger;

  private static      int     s_workerNumber; // Numbers the worker thread names
  private Thread              m_thread;

  private boolean             m_keepGoing;  // Used to stop thread after destroy called
  private boolean             m_inProgress; // Used during destroy to interrupt the thread
  private boolean             m_keepAlive;
  private Pool                m_pool;
  private HTTPServerConnection m_conn = new HTTPServerConnection();
  private HTTPServerRequest    m_request = new HTTPServerRequest(this);
  private HTTPServerResponse   m_response = new HTTPServerResponse(this);
  private HTTPHandler          m_handler;

  private static TextManager   errors = Package.errors;

}
