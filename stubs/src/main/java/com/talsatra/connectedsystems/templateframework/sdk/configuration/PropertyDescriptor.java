/* Stand-in for the host platform's connected-system SDK: only the members that the plug-in calls. */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.util.Collections;
import java.util.List;

/** One field of a configuration form. */
public class PropertyDescriptor {
  private final String key;
  private final String kind;
  private final List<Choice> choices;
  private final List<PropertyDescriptor> properties;
  private String label;
  private String instructionText;
  private String placeholder;
  private boolean required;
  private boolean readOnly;
  private boolean expressionable;
  private RefreshPolicy refresh = RefreshPolicy.NEVER;

  protected PropertyDescriptor(String key, String kind, List<Choice> choices, List<PropertyDescriptor> properties) {
    this.key = key;
    this.kind = kind;
    this.choices = choices == null ? Collections.emptyList() : choices;
    this.properties = properties == null ? Collections.emptyList() : properties;
  }

  public String getKey() {
    return key;
  }

  /** text, dropdown, boolean, double, document or localType. */
  public String getKind() {
    return kind;
  }

  public List<Choice> getChoices() {
    return choices;
  }

  /** The fields of a local type. */
  public List<PropertyDescriptor> getProperties() {
    return properties;
  }

  public String getLabel() {
    return label;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public RefreshPolicy getRefresh() {
    return refresh;
  }

  /** Builder of a descriptor of type D. */
  public static class PropertyDescriptorBuilder<B extends PropertyDescriptorBuilder<B, D>, D extends PropertyDescriptor> {
    private final PropertyDescriptor target;

    protected PropertyDescriptorBuilder(D descriptor) {
      this.target = descriptor;
    }

    @SuppressWarnings("unchecked")
    private B self() {
      return (B) this;
    }

    public B label(String label) {
      target.label = label;
      return self();
    }

    public B instructionText(String instructionText) {
      target.instructionText = instructionText;
      return self();
    }

    public B placeholder(String placeholder) {
      target.placeholder = placeholder;
      return self();
    }

    public B isRequired(boolean required) {
      target.required = required;
      return self();
    }

    public B isReadOnly(boolean readOnly) {
      target.readOnly = readOnly;
      return self();
    }

    public B isExpressionable(boolean expressionable) {
      target.expressionable = expressionable;
      return self();
    }

    public B refresh(RefreshPolicy refresh) {
      target.refresh = refresh;
      return self();
    }

    @SuppressWarnings("unchecked")
    public D build() {
      return (D) target;
    }
  }

  /** Builder of the double, document and local-type fields. */
  public static final class Builder extends PropertyDescriptorBuilder<Builder, PropertyDescriptor> {
    public Builder(String key, String kind, List<PropertyDescriptor> properties) {
      super(new PropertyDescriptor(key, kind, null, properties));
    }
  }
}
