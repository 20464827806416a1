/* Stand-in for the host platform's connected-system SDK: only the members that the plug-in calls. */
package com.talsatra.connectedsystems.templateframework.sdk.connectiontesting;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The outcome of a connection test: success, or the error lines to show. */
public final class TestConnectionResult {
  private final List<String> errors;

  private TestConnectionResult(List<String> errors) {
    this.errors = errors;
  }

  public static TestConnectionResult success() {
    return new TestConnectionResult(Collections.emptyList());
  }

  public static TestConnectionResult error(String... errors) {
    return new TestConnectionResult(Arrays.asList(errors));
  }

  public boolean isSuccess() {
    return errors.isEmpty();
  }

  public List<String> getIntegrationErrorBulletList() {
    return errors;
  }
}
