package com.raldevik.protocol.http;

import com.raldevik.protocol.MessageException;
import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.net.ConnectionInputStream;
import com.raldevik.protocol.net.ConnectionOutputStream;
import com.raldevik.util.ObserverInputStream;
import com.raldevik.util.ObserverOutputStream;
import com.raldevik.util.stdio.LPrintf;
import com.raldevik.util.stdio.PrintBufOutputStream;
import com.raldevik.util.text.TextManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;

/**
 * <p><tt>HTTPConnection</tt> is the abstract base class for a persistent
 * connection to an HTTP (or HTTPS) server.</p>
 *
 * <p>Synchronization is not provided here for clients to mutate connections;
 * correct access is the responsibility of the client.</p>
 */
public abstract class HTTPConnection {

  protected final LPrintf tracer;

  protected String m_proto;
  protected String m_host;
  protected int m_port;
  protected int m_security;
  protected Socket m_socket;
  protected OutputStream m_sockOutput;
  protected InputStream m_sockInput;
  protected ObserverInputStream m_inputObserver;
  protected ObserverInputStream m_outputObserver;
  private String m_inputFormat;
  private String m_outputFormat;
  protected ConnectionOutputStream m_output;
  protected ConnectionInputStream m_input;
  protected boolean m_keepAlive;
  protected boolean m_signalClose;
  /**
   * Incremented on every idle(), so a value above zero marks a pooled connection being used again.
   */
  protected int m_requestCount;
  /**
   * Milliseconds when the connection was last pooled; reuse() sets it to 0 while the connection is
   * active.
   */
  protected long m_idleBegin;

  private static TextManager errors = Package.errors;


  /**
   * <p>Construct a new <tt>HTTPConnection</tt> instance.</p>
   */
  protected HTTPConnection(LPrintf trace) {
    tracer = trace;
  }


  public abstract String getRemoteName();


  public int security() {
    return m_security;
  }


  /**
   * Is keep-alive in effect?
   *
   * @return true if keep-alive in effect
   */
  public boolean isKeepAlive() {
    // Once signalClose() sets the flag, keep-alive is off even if the server allowed it.
    return m_keepAlive && ! m_signalClose;
  }

  /**
   * Set close signal.  Set close signal to notify <code>isKeepAlive()</code>
   * that a client wishes to disregard keep-alive.
   */
  public void signalClose() {
    m_signalClose = true;
  }


  /**
   * Is this connection recycled rather than newly created?
   *
   * @return true if this instance is a recycled instance
   */
  public boolean isRecycled() {
    return m_requestCount > 0;
  }


  /**
   * Get the age of this connection since last use.
   *
   * @return the age of this connection since last use
   */
  public long getAge(long currentTime) {
    // Uses the same millisecond clock as idle(). While active, m_idleBegin is 0, so the result
    // equals currentTime.
    return currentTime - m_idleBegin;
  }


  /**
   * Get the number of request for this connection.
   *
   * @return the number of request for this connection
   */
  public int getRequestCount() {
    return m_requestCount;
  }


  public boolean isConnected() {
    return
      m_sockOutput != null &&
      m_sockInput != null &&
      m_socket != null;
  }


  /**
   * Zero or negative leaves the socket timeout as it was. The value is cast to int. A failure
   * tears the connection down before throwing.
   */
  public void setTimeout(long timeout) throws TransportException {
    try {
      if (timeout > 0) {
        m_socket.setSoTimeout((int) timeout);
      }
    }
    catch (IOException ex) {
      unwind();
      throw new
      TransportException(
        MessageException.CONNECT_ERROR,
        MessageException.DIRECTION_SEND,
        errors.getText(
          "Failed-to-set-timeout",
          new Object[] {getRemoteName(), ex}
          ),
        ex
        );
    }
  }


  public ConnectionOutputStream getOutputStream() {
    return m_output;
  }


  public ConnectionInputStream getInputStream() throws TransportException {
    return m_input;
  }


  /**
   * The streams are rebuilt after the upgrade because the old ones belong to the plain socket.
   */
  public void upgradeToTLS() throws TransportException {
    upgradeSocketToTLS();
    prepare();
  }


  /**
   * Layer TLS over the existing socket.
   */
  protected void upgradeSocketToTLS() throws TransportException {
    try {
      // Set before the handshake socket exists; if creation fails, unwind() resets it to 0.
      m_security = 2;
      SSLSocketFactory ssl = (SSLSocketFactory) SSLSocketFactory.getDefault();
      // autoClose true: closing the TLS socket also closes the socket it wraps.
      m_socket = ssl.createSocket(
                 m_socket,
                 m_host,
                 m_port,
                 true
                 );
    }
    catch (SSLException ex) {
      unwind();
      throw new
      TransportException(
        MessageException.TRANSPORT_UNAVAILABLE,
        MessageException.DIRECTION_SEND,
        errors.getText(
          "HTTP-transport-upgrade",
          new Object[] {ex}
          ),
        ex
        );
    }
    catch (IOException ex) {
      unwind();
      throw new
      TransportException(
        MessageException.TRANSPORT_UNAVAILABLE,
        MessageException.DIRECTION_SEND,
        errors.getText(
          "HTTP-transport-upgrade",
          new Object[] {ex}
          ),
        ex
        );
    }
  }


  /**
   * Set up the socket streams, traced at the finest level.
   */
  protected void prepare() throws TransportException {
    try {
      m_sockOutput = m_socket.getOutputStream();
      m_sockInput = m_socket.getInputStream();

      // At FINEST, both directions are copied to the tracer in the configured formats. Only the
      // input observer is kept, so inputFlush() can flush its trace.
      if (tracer.isLoggable(LPrintf.FINEST)) {
        m_sockOutput = new ObserverOutputStream(
                       m_sockOutput,
                       new PrintBufOutputStream(
                         tracer.getPrintBuf(LPrintf.FINEST),
                         m_outputFormat
                         )
                       );
        m_sockInput = m_inputObserver = new ObserverInputStream(
                       m_sockInput,
                       new PrintBufOutputStream(
                         tracer.getPrintBuf(LPrintf.FINEST),
                         m_inputFormat
                         )
                       );
      }

      // Built on the possibly traced streams, so tracing sees every byte sent and received.
      m_output = new ConnectionOutputStream(m_sockOutput);
      m_input = new ConnectionInputStream(m_sockInput);
      // Nagle's algorithm is disabled so small request and response writes go out at once.
      m_socket.setTcpNoDelay(true);

      if (tracer.isLoggable(LPrintf.FINER)) {
        tracer.format(
          LPrintf.FINER,
          "connection %p connected to %s from client port %d"
          ).
          arg(this).
          arg(getRemoteName()).
          arg(m_socket.getLocalPort());
      }
    }
    catch (IOException ex) {
      unwind();
      throw new
      TransportException(
        MessageException.CONNECT_ERROR,
        MessageException.DIRECTION_SEND,
        errors.getText(
          "Failed-to-prepare",
          new Object[] {
            m_host, new Integer(m_port), ex}
          ),
        ex
        );
    }
  }


  /**
   * The formats must be stored before prepare(), because the trace wrappers read them.
   */
  protected void prepare(String inputFormat, String outputFormat)
  throws TransportException {
    m_inputFormat = inputFormat;
    m_outputFormat = outputFormat;
    prepare();
  }


  /**
   * Disconnect this connection from the server.
   */
  public void disconnect() throws TransportException {
    if (tracer.isLoggable(LPrintf.FINER)) {
      tracer.format(
        LPrintf.FINER,
        "connection %p disconnecting from %s"
        ).
        arg(this).
        arg(getRemoteName());
    }

    // Each resource is set to null only after it closes. If a close throws, unwind() closes
    // whatever is left, and the error is reported as a TransportException.
    try {
      m_output = null;
      m_input = null;
      if (m_sockOutput != null) {
        m_sockOutput.close();
        m_sockOutput = null;
      }
      if (m_sockInput != null) {
        m_sockInput.close();
        m_sockInput = null;
      }
      if (m_socket != null) {
        m_socket.close();
        m_socket = null;
      }
      m_security = 0;
    }
    catch (IOException ex) {
      unwind();
      throw new
      TransportException(
        MessageException.IO_ERROR,
        MessageException.DIRECTION_RECV,
        errors.getText(
          "Failed-to-disconnect",
          new Object[] {getRemoteName(), ex.toString()}
          ),
        ex
        );
    }
  }


  /**
   * Recycle a <tt>HTTPConnection</tt> from a connection pool.  Transition
   * the state of the instance in the connection pool from idle to active.
   */
  public void reuse() throws TransportException {
    // Only a connection with all three of socket, input and output still open can be reused.
    if (! isConnected()) {
      throw new IllegalStateException(
                  errors.getText("Cannot-resue-a-connection")
                  );
    }

    if (tracer.isLoggable(LPrintf.FINER)) {
      long idleTime = System.currentTimeMillis() - m_idleBegin;
      tracer.format(
        LPrintf.FINER,
        "connection %p reused for %s (idle %d ms)"
        ).
        arg(this).
        arg(getRemoteName()).
        arg(idleTime);
    }

    // Zero marks the connection as active rather than idle.
    m_idleBegin = 0;
  }


  /**
   * A failure while flushing the trace copy is ignored, so tracing cannot fail the connection.
   */
  public void inputFlush() {
    if (m_inputObserver != null) {
      try {
        m_inputObserver.flush();
      }
      catch (IOException ex) {
      }
    }
  }


  /**
   * Idle this connection from the server to be reused.  Transition
   * the state of the instance from active to idle--timestamped with the
   * current time.
   */
  public void idle() throws TransportException {
    // Only keep-alive connections may be pooled. The request count rises before the idle timestamp
    // is taken.
    if (! isKeepAlive()) {
      throw new IllegalStateException(
                  errors.getText("Cannot-mark-a-connection")
                  );
    }

    ++m_requestCount;
    inputFlush();
    m_idleBegin = System.currentTimeMillis();

    if (tracer.isLoggable(LPrintf.FINER)) {
      tracer.format(
        LPrintf.FINER, "connection %p pooled for %s"
        ).
        arg(this).
        arg(getRemoteName());
    }
  }



  /**
   * Best-effort teardown: each resource is closed on its own, and its field is always set to null.
   * Close failures are logged as double faults, not thrown, because this runs while an earlier
   * error is being handled.
   */
  public void unwind() {
    m_security = 0;
    m_output = null;
    m_input = null;

    if (m_sockOutput != null) {
      try {
        m_sockOutput.close();
      }
      catch (IOException ex) {
        Package.logDoubleFault(
          "Closing request stream to " + getRemoteName(),
          ex
          );
      }
      m_sockOutput = null;
    }

    if (m_sockInput != null) {
      try {
        m_sockInput.close();
      }
      catch (IOException ex) {
        Package.logDoubleFault(
          "Closing response stream from " + getRemoteName(),
          ex
          );
      }
      m_sockInput = null;
    }

    if (m_socket != null) {
      try {
        m_socket.close();
      }
      catch (IOException ex) {
        Package.logDoubleFault(
          "Closing socket to " + getRemoteName(),
          ex
          );
      }
      m_socket = null;
    }
  }
}
