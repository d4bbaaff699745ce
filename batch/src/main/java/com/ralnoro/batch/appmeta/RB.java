/*
 * Exposes the application's resource bundle through static methods that all delegate to one shared
 * instance built on the bundle named Resources; Login, for example, passes getResources() to
 * Message.format for its warning text.
 */
package com.ralnoro.batch.appmeta;

import com.ralnoro.util.RBBase;

import java.util.Locale;
import java.util.ResourceBundle;

/**
* This class is a RB wrapper for the resource bundles used by this application.
*/
public final class RB extends RBBase
{
  private static RB rb = new RB();

  public RB()
  {
    super("Resources");
  }

  /**
   * The lookup key is plain concatenation with no separator, so tag "Login." and key "X" give
   * "Login.X".
   */
  public static String getStringResource(String rbTagKey, String keyName)
  {
    return rb._getStringResource(rbTagKey + keyName);
  }

  public static String getStringResource(String rbTagKey, String keyName, Locale locale)
  {
    return rb._getStringResource(rbTagKey + keyName, locale);
  }

  public static String getStringResource(String key)
  {
    return rb._getStringResource(key);
  }

  public static String getStringResource(String key, Locale locale)
  {
    return rb._getStringResource(key, locale);
  }

  public static ResourceBundle getResources()
  {
    return rb._getResources();
  }
}
