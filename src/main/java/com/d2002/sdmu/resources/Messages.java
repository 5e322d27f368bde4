/*
 * Looks up UI strings in a bundle for the default locale's language, then in the base bundle, and
 * returns "!key!" when neither has the key.
 */
package com.d2002.sdmu.resources;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
  private static final String BUNDLE_NAME = "com.d2002.sdmu.resources.messages";
  private static String LOCAL_BUNDLE_NAME = null;
  /**
   * This is initialised before the static block because it comes first in the text; if the base
   * bundle is missing, class loading fails.
   */
  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
  private static ResourceBundle LOCAL_RESOURCE_BUNDLE = null;

  private Messages()
  {
  }

  static
  {
    try
    {
      System.out.println("Local language: " + Locale.getDefault().getLanguage());

      // For the language "de", this gives the name "...messages_de".
      LOCAL_BUNDLE_NAME = BUNDLE_NAME + "_" + Locale.getDefault().getLanguage();
      LOCAL_RESOURCE_BUNDLE = ResourceBundle.getBundle(LOCAL_BUNDLE_NAME);
    }
    catch (MissingResourceException e)
    {
      // No bundle for the local language: the default bundle is used
    }
  }

  public static String getString(String key, Object... arg)
  {
    // The found text, or the "!key!" fallback, is used as a String.format pattern for the
    // arguments.
    return String.format(getString(key), arg);
  }

  public static String getString(String key)
  {
    try
    {
      if (LOCAL_RESOURCE_BUNDLE == null)
      {
        // Throwing here sends control to the same fallback path as a key that is missing from the
        // local bundle.
        throw new MissingResourceException("Can't find resource for bundle " + ResourceBundle.class.getName() + ", key " + key, ResourceBundle.class.getName(), key);

      }
      return LOCAL_RESOURCE_BUNDLE.getString(key);

    }
    catch (MissingResourceException e)
    {
      try
      {
        return RESOURCE_BUNDLE.getString(key);

      }
      catch (MissingResourceException ee)
      {
        // For example, the key "title" gives "!title!", which marks the missing text on screen.
        return '!' + key + '!';
      }
    }
  }
}
