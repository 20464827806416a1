package com.talsatra.connectedsystems.templates.googlevision.ocr;

import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.google.shared.GSAConfiguration;

/**
 * Factory for OCRDelegates
 *
 * @param <TResponse> the type of response that the OCRDelegate will generate.
 */
@FunctionalInterface
public interface OCRDelegateFactory<TResponse, TConfig> {
  /**
   * Called with the integration's configuration, service account and proxy data to make one
   * delegate per invocation.
   */
  OCRDelegate<TResponse> get(TConfig configuration,
                             GSAConfiguration gsa,
                             ProxyConfigurationData proxyConfigurationData);
}
