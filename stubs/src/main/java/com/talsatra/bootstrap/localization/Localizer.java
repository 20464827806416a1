/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.bootstrap.localization;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Texts of a resource bundle for one locale, formatted with their parameters. */
public class Localizer {
  private final Locale locale;
  private final ResourceBundle bundle;
  private final Localizer fallback;

  public Localizer(Locale locale, String bundle) {
    this(locale, bundle, null);
  }

  public Localizer(Locale locale, String bundle, Localizer fallback) {
    this.locale = locale;
    this.bundle = ResourceBundle.getBundle(bundle, locale, getClass().getClassLoader());
    this.fallback = fallback;
  }

  /** The bundle's text, else the fallback's, else the key itself. */
  public String getText(String key, Object... params) {
    try {
      return new MessageFormat(bundle.getString(key), locale).format(params);
    } catch (MissingResourceException e) {
      return fallback != null ? fallback.getText(key, params) : key;
    }
  }
}
