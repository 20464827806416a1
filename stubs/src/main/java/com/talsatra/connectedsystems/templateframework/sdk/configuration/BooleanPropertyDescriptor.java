/* Stand-in for the host platform's connected-system SDK: only the members that the plug-in calls. */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/** A checkbox. */
public class BooleanPropertyDescriptor extends PropertyDescriptor {
  BooleanPropertyDescriptor(String key) {
    super(key, "boolean", null, null);
  }

  public static class BooleanPropertyDescriptorBuilder
      extends PropertyDescriptorBuilder<BooleanPropertyDescriptorBuilder, BooleanPropertyDescriptor> {
    public BooleanPropertyDescriptorBuilder(String key) {
      super(new BooleanPropertyDescriptor(key));
    }
  }
}
