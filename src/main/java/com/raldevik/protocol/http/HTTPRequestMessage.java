package com.raldevik.protocol.http;

import com.raldevik.protocol.TransportException;
import com.raldevik.protocol.UserPasswordCredentials;

import java.net.URI;

/**
 * <tt>HTTPRequestMessage</tt> holds a request for the HTTP client transport
 * provider.
 */
public class HTTPRequestMessage extends HTTPMessage {

  /**
   * Protected data members.
   */
  protected int m_method = HTTP.Method.GET;
  protected URI m_resource;


  /**
   * <p>Construct a new <tt>HTTPRequestMessage</tt> instance.</p>
   */
  public HTTPRequestMessage() {
    super();
  }


  /**
   * <p>Return the request method of this message.</p>
   *
   * @return the request method to be used in executing the request from the
   * HTTP specification
   */
  public int getRequestMethod() {
    return m_method;
  }


  /**
   * <p>Return the request method of this message.</p>
   *
   * @return the name of the request method to be used in executing the request
   * from the HTTP specification
   */
  public String getRequestMethodString() {
    return HTTP.Method.getName(m_method);
  }


  /**
   * <p>Set the HTTP request method to be made on this request.</p>
   *
   * @param method the request method to be used in executing the request from
   *               the HTTP specification
   */
  public void setRequestMethod(int method) {
    m_method = method;
  }


  /**
   * Returns <b>request-URI</b> for this message.
   *
   * @return the <b>request-URI</b> to be requested when this message
   * is sent to a server
   */
  public URI getResource() {
    return m_resource;
  }


  /**
   * <p>Sets the <b>request-URI</b> to be requested when this message is sent to
   * a server.</p>
   *
   * @param uri the <b>request-URI</b> to be requested when this message is
   * sent to a server
   */
  public void setResource(URI uri) throws TransportException {
    // The canonical form is stored, so getResource() may differ from the argument. Canonicalizing
    // may throw.
    m_resource = HTTP.canonifyRequestURI(uri);
  }


  /**
   * Null credentials unset Authorization. Otherwise the value comes from HTTP.makeBasicAuth.
   */
  public final void setAuthorization(UserPasswordCredentials userPass) {
    String creds = userPass == null ? null : HTTP.makeBasicAuth(userPass);
    setHeader(HTTP.Header.AUTHORIZATION, creds);
  }


  /**
   * Null credentials unset Proxy-Authorization. Otherwise the value comes from HTTP.makeBasicAuth.
   */
  public final void setProxyAuthorization(UserPasswordCredentials userPass) {
    String creds = userPass == null ? null : HTTP.makeBasicAuth(userPass);
    setHeader(HTTP.Header.PROXY_AUTHORIZATION, creds);
  }


  /**
   * The Host value is built from the URI by HTTP.makeHostHeader.
   */
  public final void setHostHeader(URI uri) {
    setHeader(HTTP.Header.HOST, HTTP.makeHostHeader(uri));
  }
}
