/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.google.shared;

import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.google.proxy.ProxyToHttpTransportFactoryMapper;
import com.talsatra.proxy.ProxyDataConverter;
import com.google.cloud.http.HttpTransportOptions;

/** Cloud client transport options on the proxy-aware transport. */
public class TransportOptionsFactory {
  public static TransportOptionsFactory createFactory() {
    return new TransportOptionsFactory();
  }

  public HttpTransportOptions createTransportOption(ProxyConfigurationData proxyConfigurationData) {
    return HttpTransportOptions.newBuilder()
        .setHttpTransportFactory(new ProxyToHttpTransportFactoryMapper()
            .createCustomHttpTransportFactory(ProxyDataConverter.convert(proxyConfigurationData)))
        .build();
  }
}
