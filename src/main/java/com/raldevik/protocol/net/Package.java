/*
 * Holds the package name and the error-text manager that both connection stream classes use for
 * their close() refusal messages.
 */
package com.raldevik.protocol.net;

import com.raldevik.util.text.TextManager;

/**
 * Package context object.
 */
public final class Package {
  private Package() {}

  static final String NAME = "com.raldevik.protocol.net";

  public static final TextManager errors =
      TextManager.getTextManager(NAME, "Error", Package.errors, Package.class);
}
