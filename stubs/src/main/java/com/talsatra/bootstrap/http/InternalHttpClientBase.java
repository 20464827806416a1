/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.bootstrap.http;

import java.io.Closeable;
import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/** An Apache HTTP client that goes through the proxy when the proxy is enabled. */
public class InternalHttpClientBase implements Closeable {
  private final CloseableHttpClient client;

  public InternalHttpClientBase(ProxyConfigData proxy) {
    HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
    if (proxy.isEnabled()) {
      builder.setProxy(new HttpHost(proxy.getHost(), proxy.getPort()));
    }
    client = builder.build();
  }

  public HttpResponse execute(HttpRequestBase request) throws IOException {
    return client.execute(request);
  }

  @Override
  public void close() throws IOException {
    client.close();
  }
}
