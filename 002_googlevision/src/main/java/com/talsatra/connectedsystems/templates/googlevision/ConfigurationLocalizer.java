package com.talsatra.connectedsystems.templates.googlevision;

import com.talsatra.bootstrap.localization.Localizer;

import java.util.Locale;

/** Base localizer for objects implementing any of the configuration interfaces. */
public abstract class ConfigurationLocalizer extends Localizer {
  /**
   * Wraps the base localizer for the given locale and text bundle, with no fallback.
   */
  public ConfigurationLocalizer(Locale targetLocale, String textBundle) {
    super(targetLocale, textBundle);
  }

  /**
   * Text missing from the bundle is looked up in the fallback localizer.
   */
  public ConfigurationLocalizer(Locale targetLocale, String textBundle, Localizer fallbackLocalizer) {
    super(targetLocale, textBundle, fallbackLocalizer);
  }

  /** Returns the localized label for the given property ID. */
  public abstract String getIntLabel(String id);

  /** Returns the localized instructions for the given property ID. */
  public abstract String getIntInstructions(String id);

  /** Returns the localized description for the given property ID. */
  public abstract String getIntDescription(String id);

  /** Returns the localized placeholder for the given property ID. */
  public abstract String getIntPlaceholder(String id);
}
