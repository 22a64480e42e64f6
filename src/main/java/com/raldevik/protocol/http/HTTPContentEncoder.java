package com.raldevik.protocol.http;

/**
 * <p>Interface for an encoder.  Concrete implementations for encoders such as
 * compression, encryption, or character set transformations provide a content
 * coding name for the <tt>Content-Encoding</tt> header.</p>
 */
public interface HTTPContentEncoder {

  /**
   * Implementing classes provide the name of the encoder.
   */
  public abstract String getEncodingName();
}
