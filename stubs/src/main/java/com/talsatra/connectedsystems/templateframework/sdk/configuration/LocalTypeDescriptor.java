/* Stand-in for the host platform's connected-system SDK: only the members that the plug-in calls. */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.List;

/** A named group of fields, the type of a local-type field. */
public class LocalTypeDescriptor {
  private final String name;
  private List<PropertyDescriptor> properties;

  private LocalTypeDescriptor(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public List<PropertyDescriptor> getProperties() {
    return properties;
  }

  public static class Builder {
    private final LocalTypeDescriptor type;

    public Builder(String name) {
      type = new LocalTypeDescriptor(name);
    }

    public Builder properties(List<PropertyDescriptor> properties) {
      type.properties = properties;
      return this;
    }

    public LocalTypeDescriptor build() {
      return type;
    }
  }
}
