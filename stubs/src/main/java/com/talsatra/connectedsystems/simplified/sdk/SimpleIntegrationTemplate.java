/* Stand-in for the host platform's connected-system SDK: only the members that the plug-in calls. */
package com.talsatra.connectedsystems.simplified.sdk;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor.BooleanPropertyDescriptorBuilder;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor.TextPropertyDescriptorBuilder;

import java.util.List;

/** An integration template: the host asks it for its form and runs it. */
public abstract class SimpleIntegrationTemplate {

  protected abstract SimpleConfiguration getConfiguration(
      SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      PropertyPath updatedProperty,
      ExecutionContext executionContext);

  protected abstract IntegrationResponse execute(
      SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      ExecutionContext executionContext);

  protected TextPropertyDescriptorBuilder textProperty(String key) {
    return new TextPropertyDescriptorBuilder(key, null);
  }

  protected TextPropertyDescriptorBuilder dropdownProperty(String key, List<Choice> choices) {
    return new TextPropertyDescriptorBuilder(key, choices);
  }

  protected BooleanPropertyDescriptorBuilder booleanProperty(String key) {
    return new BooleanPropertyDescriptorBuilder(key);
  }

  protected PropertyDescriptor.Builder doubleProperty(String key) {
    return new PropertyDescriptor.Builder(key, "double", null);
  }

  protected PropertyDescriptor.Builder documentProperty(String key) {
    return new PropertyDescriptor.Builder(key, "document", null);
  }

  protected LocalTypeDescriptor.Builder localType(String name) {
    return new LocalTypeDescriptor.Builder(name);
  }

  protected PropertyDescriptor.Builder localTypeProperty(LocalTypeDescriptor localType, String key) {
    return new PropertyDescriptor.Builder(key, "localType", localType.getProperties());
  }
}
