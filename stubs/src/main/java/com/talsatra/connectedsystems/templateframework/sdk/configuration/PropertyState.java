/* Stand-in for the host platform's connected-system SDK: only the members that the plug-in calls. */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/** The value of one field inside a local type. */
public class PropertyState {
  private final Object value;

  public PropertyState(Object value) {
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public String toString() {
    return String.valueOf(value);
  }
}
