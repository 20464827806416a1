/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.error;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;

import java.util.List;

/** Builds localized integration errors from the texts of an error key. */
public final class ErrorBuilder {
  public static final int TITLE = 1;
  public static final int MESSAGE = 2;
  public static final int DETAIL = 4;
  private static final ErrorBuilder INSTANCE = new ErrorBuilder();

  private ErrorBuilder() {
  }

  public static ErrorBuilder getInstance() {
    return INSTANCE;
  }

  /** Reads key.title, key.message and key.detail, each only when its flag bit is set. */
  public IntegrationError build(String key, Localizer localizer, List<Object> messageParameters,
      List<Object> detailParameters, int flags) {
    IntegrationError.Builder error = IntegrationError.builder();
    if ((flags & TITLE) != 0) {
      error.title(localizer.getText(key + ".title"));
    }
    if ((flags & MESSAGE) != 0) {
      error.message(localizer.getText(key + ".message", messageParameters.toArray()));
    }
    if ((flags & DETAIL) != 0) {
      error.detail(localizer.getText(key + ".detail", detailParameters.toArray()));
    }
    return error.build();
  }
}
