/* Stand-in for the host platform's connected-system SDK: only the members that the plug-in calls. */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/** One entry of a dropdown: the name shown and the value stored. */
public class Choice {
  private String name;
  private Object value;

  public static Builder builder() {
    return new Builder();
  }

  public String getName() {
    return name;
  }

  public Object getValue() {
    return value;
  }

  public static class Builder {
    private final Choice choice = new Choice();

    public Builder name(String name) {
      choice.name = name;
      return this;
    }

    public Builder value(Object value) {
      choice.value = value;
      return this;
    }

    public Choice build() {
      return choice;
    }
  }
}
