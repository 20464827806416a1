/* Stand-in for the host platform's connected-system SDK: only the members that the plug-in calls. */
package com.talsatra.connectedsystems.templateframework.sdk;

/** A localized error shown to the user: title, message and an optional detail. */
public class IntegrationError {
  private String title;
  private String message;
  private String detail;

  public static Builder builder() {
    return new Builder();
  }

  public String getTitle() {
    return title;
  }

  public String getMessage() {
    return message;
  }

  public String getDetail() {
    return detail;
  }

  @Override
  public String toString() {
    return title + ": " + message + (detail == null ? "" : " (" + detail + ")");
  }

  public static class Builder {
    private final IntegrationError error = new IntegrationError();

    public Builder title(String title) {
      error.title = title;
      return this;
    }

    public Builder message(String message) {
      error.message = message;
      return this;
    }

    public Builder detail(String detail) {
      error.detail = detail;
      return this;
    }

    public IntegrationError build() {
      return error;
    }
  }
}
