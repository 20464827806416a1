/* Stand-in for the host platform's connected-system SDK: only the members that the plug-in calls. */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.List;

/** A text field, or a dropdown when it has choices. */
public class TextPropertyDescriptor extends PropertyDescriptor {
  TextPropertyDescriptor(String key, List<Choice> choices) {
    super(key, choices == null ? "text" : "dropdown", choices, null);
  }

  public static class TextPropertyDescriptorBuilder
      extends PropertyDescriptorBuilder<TextPropertyDescriptorBuilder, TextPropertyDescriptor> {
    /** A null choice list makes a plain text field. */
    public TextPropertyDescriptorBuilder(String key, List<Choice> choices) {
      super(new TextPropertyDescriptor(key, choices));
    }
  }
}
