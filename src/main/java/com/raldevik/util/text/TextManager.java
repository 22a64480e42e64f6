package com.raldevik.util.text;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <p>Looks up the texts of one package, such as its error messages, in the
 * resource bundle named <tt>name + "." + kind</tt>. A key the bundle lacks
 * is looked up in the parent manager, usually the one of the enclosing
 * package.</p>
 *
 * <p>Every text is a <tt>java.text.MessageFormat</tt> pattern; its
 * arguments are filled in by the <tt>getText</tt> methods.</p>
 */
public final class TextManager {

  private final ResourceBundle m_bundle;
  private final TextManager m_parent;

  private TextManager(ResourceBundle bundle, TextManager parent) {
    m_bundle = bundle;
    m_parent = parent;
  }

  /**
   * <p>Create the text manager for the bundle <tt>name + "." + kind</tt>.</p>
   *
   * @param name the package name, e.g. <tt>com.raldevik.protocol.http</tt>
   * @param kind the kind of texts, e.g. <tt>Error</tt>
   * @param parent the manager asked for keys this one lacks; may be null
   * @param owner the class whose class loader loads the bundle
   * @return the text manager; without a bundle every key goes to the parent
   */
  public static TextManager getTextManager(String name, String kind,
                                           TextManager parent, Class owner) {
    ResourceBundle bundle;
    try {
      bundle = ResourceBundle.getBundle(name + "." + kind, Locale.getDefault(),
                                        owner.getClassLoader());
    }
    catch (MissingResourceException ex) {
      bundle = null;
    }
    return new TextManager(bundle, parent);
  }

  /**
   * <p>Return the text for a key that takes no arguments.</p>
   */
  public String getText(String key) {
    return getText(key, (Object[]) null);
  }

  /**
   * <p>Return the text for a key with its one argument filled in.</p>
   */
  public String getText(String key, Object arg) {
    return getText(key, new Object[] {arg});
  }

  /**
   * <p>Return the text for a key with its arguments filled in. A key that
   * neither this manager nor a parent knows is returned as it is.</p>
   */
  public String getText(String key, Object[] args) {
    String text = lookup(key);
    if (text == null) {
      return key;
    }
    return new MessageFormat(text).format(args);
  }

  private String lookup(String key) {
    if (m_bundle != null && m_bundle.containsKey(key)) {
      return m_bundle.getString(key);
    }
    return (m_parent == null) ? null : m_parent.lookup(key);
  }
}
