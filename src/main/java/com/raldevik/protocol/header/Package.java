package com.raldevik.protocol.header;

import com.raldevik.util.text.TextManager;

/**
 * <p>Package-wide methods and information for selected Classes.  This class is
 * not others-instantiable.
 */
public final class Package {
  /**
   * Package name, used as the key when looking up this package's error texts.
   */
  static final String NAME = "com.raldevik.protocol.header";


  private Package() { }

  /**
   * <p>Error text manager for this package.</p>
   */
  public static final TextManager errors =
  TextManager.getTextManager(NAME, "Error", Package.errors, Package.class);

}
