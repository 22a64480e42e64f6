package com.raldevik.util;

/**
 * <p>Looks up configuration settings. A setting <tt>name</tt> of the group
 * <tt>group</tt> is the system property <tt>group + "." + name</tt>.</p>
 */
public final class Extension {

  private Extension() { }

  /**
   * <p>Return a configuration setting.</p>
   *
   * @param group the group of settings, e.g. <tt>com.raldevik.net.http</tt>
   * @param name the name of the setting within its group
   * @param defaultValue the value when the setting is not set; may be null
   * @param owner the class that reads the setting
   * @return the value of the system property <tt>group.name</tt>, or
   *         <tt>defaultValue</tt>
   */
  public static String getProperty(String group, String name,
                                   String defaultValue, Class owner) {
    return System.getProperty(group + "." + name, defaultValue);
  }
}
