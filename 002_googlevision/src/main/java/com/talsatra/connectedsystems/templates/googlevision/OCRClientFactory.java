/*
 * Supplies an OCRClient built from an invoker factory, a localizer factory and a storage factory,
 * with the response and configuration types fixed by the implementation.
 */
package com.talsatra.connectedsystems.templates.googlevision;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.invocation.IntegrationInvoker;

import java.util.Locale;
import java.util.function.Function;

public interface OCRClientFactory<TResponse, TConfig extends OCRDocumentConfiguration> {

  OCRClient<TResponse, TConfig> get(
      Function<ExecutionContext, IntegrationInvoker<Object>> invokerFactory,
      Function<Locale, Localizer> localizerFactory,
      StorageFactory storageFactory);
}
