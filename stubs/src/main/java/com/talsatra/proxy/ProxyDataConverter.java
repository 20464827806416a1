/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.proxy;

import com.talsatra.bootstrap.http.ProxyConfigData;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;

/** Converts the host's proxy settings to those of the shared HTTP clients. */
public final class ProxyDataConverter {
  private ProxyDataConverter() {
  }

  public static ProxyConfigData convert(ProxyConfigurationData data) {
    if (data == null) {
      return new ProxyConfigData(false, null, 0);
    }
    return new ProxyConfigData(data.isEnabled(), data.getHost(), data.getPort());
  }
}
