/* Stand-in for the host platform's connected-system SDK: only the members that the plug-in calls. */
package com.talsatra.connectedsystems.templateframework.sdk;

/** The host's proxy settings. */
public class ProxyConfigurationData {
  private final boolean enabled;
  private final String host;
  private final int port;

  public ProxyConfigurationData(boolean enabled, String host, int port) {
    this.enabled = enabled;
    this.host = host;
    this.port = port;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }
}
