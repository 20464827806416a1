/* Stand-in for the host platform's connected-system SDK: only the members that the plug-in calls. */
package com.talsatra.connectedsystems.templateframework.sdk;

import java.util.Locale;

/** The locales and proxy settings that the host hands to each call. */
public class ExecutionContext {
  private final Locale designerLocale;
  private final Locale executionLocale;
  private final ProxyConfigurationData proxyConfigurationData;

  public ExecutionContext(Locale designerLocale, Locale executionLocale, ProxyConfigurationData proxyConfigurationData) {
    this.designerLocale = designerLocale;
    this.executionLocale = executionLocale;
    this.proxyConfigurationData = proxyConfigurationData;
  }

  public Locale getDesignerLocale() {
    return designerLocale;
  }

  public Locale getExecutionLocale() {
    return executionLocale;
  }

  public ProxyConfigurationData getProxyConfigurationData() {
    return proxyConfigurationData;
  }
}
