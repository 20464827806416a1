/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.google.proxy;

import com.talsatra.bootstrap.http.ProxyConfigData;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.auth.http.HttpTransportFactory;

import java.net.InetSocketAddress;
import java.net.Proxy;

/** Makes Google HTTP transports that go through the proxy when the proxy is enabled. */
public class ProxyToHttpTransportFactoryMapper {
  public HttpTransportFactory createCustomHttpTransportFactory(ProxyConfigData proxy) {
    return () -> new NetHttpTransport.Builder()
        .setProxy(proxy.isEnabled()
            ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort()))
            : Proxy.NO_PROXY)
        .build();
  }
}
