/* Stand-in for the host platform's connected-system SDK: only the members that the plug-in calls. */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/** The key of the field whose change made the host rebuild the form. */
public class PropertyPath {
  private final String key;

  public PropertyPath(String key) {
    this.key = key;
  }

  @Override
  public String toString() {
    return key;
  }
}
