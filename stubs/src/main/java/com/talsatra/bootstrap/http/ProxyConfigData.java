/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.bootstrap.http;

/** Proxy settings as the shared HTTP clients take them. */
public class ProxyConfigData {
  private final boolean enabled;
  private final String host;
  private final int port;

  public ProxyConfigData(boolean enabled, String host, int port) {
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
