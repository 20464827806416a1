/* Stand-in for the host platform's connected-system SDK: only the members that the plug-in calls. */
package com.talsatra.connectedsystems.simplified.sdk.configuration;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A form: its field descriptors, the values of its fields and its errors. */
public class SimpleConfiguration {
  private final Map<String, Object> values = new HashMap<>();
  private List<PropertyDescriptor> properties = Collections.emptyList();
  private List<String> errors = Collections.emptyList();

  @SuppressWarnings("unchecked")
  public <T> T getValue(String key) {
    return (T) values.get(key);
  }

  public SimpleConfiguration setValue(String key, Object value) {
    values.put(key, value);
    return this;
  }

  public SimpleConfiguration setProperties(PropertyDescriptor... properties) {
    this.properties = Arrays.asList(properties);
    return this;
  }

  public SimpleConfiguration setErrors(List<String> errors) {
    this.errors = errors;
    return this;
  }

  public List<PropertyDescriptor> getProperties() {
    return properties;
  }

  public List<String> getErrors() {
    return errors;
  }
}
