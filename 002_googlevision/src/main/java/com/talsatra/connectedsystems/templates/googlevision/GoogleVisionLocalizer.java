/*
 * Localizes integration property text from one resource bundle: each getter fills a format
 * template with the property ID and looks up the resulting key through getText, and instances come
 * only from createInstance.
 */
package com.talsatra.connectedsystems.templates.googlevision;

import java.util.Locale;

public class GoogleVisionLocalizer extends ConfigurationLocalizer {
  public static final String INT_LABEL_TEMPLATE = "integration.%s.label";
  public static final String INT_INSTRUCTIONS_TEMPLATE = "integration.%s.instructions";
  public static final String INT_DESCRIPTION_TEMPLATE = "integration.%s.description";
  public static final String INT_PLACEHOLDER_TEMPLATE = "integration.%s.placeholder";
  private static final String TEXT_BUNDLE = "com.talsatra.connectedsystems.templates.googlevision.resources";

  /**
   * Passes no fallback localizer, using the two-argument base constructor.
   */
  private GoogleVisionLocalizer(Locale targetLocale) {
    super(targetLocale, TEXT_BUNDLE);
  }

  public static GoogleVisionLocalizer createInstance(Locale targetLocale) {
    return new GoogleVisionLocalizer(targetLocale);
  }

  @Override
  public String getIntLabel(String id) {
    return localizeWithId(INT_LABEL_TEMPLATE, id);
  }

  @Override
  public String getIntInstructions(String id) {
    return localizeWithId(INT_INSTRUCTIONS_TEMPLATE, id);
  }

  @Override
  public String getIntDescription(String id) {
    return localizeWithId(INT_DESCRIPTION_TEMPLATE, id);
  }

  @Override
  public String getIntPlaceholder(String id) {
    return localizeWithId(INT_PLACEHOLDER_TEMPLATE, id);
  }

  /**
   * String.format substitutes the ID into the template, so id "bucket" with the label template
   * looks up integration.bucket.label.
   */
  private String localizeWithId(String template, String id) {
    return getText(String.format(template, id));
  }
}
