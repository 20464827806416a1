/*
 * Configures the plain text-detection variant of the OCR integration, whose delegate produces a
 * Map<String, Object> response. It supplies the same base-class hooks as the key-value variant: a
 * configuration converter, TextDetectionOCRDelegate as the delegate, OCRResultTextParser as the
 * parser for every configuration, and no integration-specific properties.
 */
package com.talsatra.connectedsystems.templates.googlevision.integrations;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templates.googlevision.BucketLister;
import com.talsatra.connectedsystems.templates.googlevision.ConfigurationLocalizer;
import com.talsatra.connectedsystems.templates.googlevision.GoogleVisionConnectionTester;
import com.talsatra.connectedsystems.templates.googlevision.OCRClientFactory;
import com.talsatra.connectedsystems.templates.googlevision.OCRConfigurationFactory;
import com.talsatra.connectedsystems.templates.googlevision.OCRDocumentConfiguration;
import com.talsatra.connectedsystems.templates.googlevision.StorageFactory;
import com.talsatra.connectedsystems.templates.googlevision.ocr.OCRDelegateFactory;
import com.talsatra.connectedsystems.templates.googlevision.ocr.TextDetectionOCRDelegate;
import com.talsatra.connectedsystems.templates.googlevision.retrieveresults.OCRResultParser;
import com.talsatra.connectedsystems.templates.googlevision.retrieveresults.OCRResultTextParser;
import com.talsatra.google.shared.CredentialFactory;
import com.talsatra.invocation.IntegrationInvoker;
import com.google.cloud.storage.Storage;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Google Vision Integration
 */
public class OCRDocumentIntegration extends AbstractOCRIntegration<Map<String, Object>,
    OCRDocumentConfiguration> {
  /**
   * The configuration factory is held per instance and is referenced by getConfigurationFactory.
   */
  private final OCRConfigurationFactory configurationFactory = new OCRConfigurationFactory();

  /**
   * Passes the injected collaborators to the base class, with the storage factory and invoker
   * fixed to StorageFactory::new and IntegrationInvoker::new.
   */
  @VisibleForTesting
  OCRDocumentIntegration(CredentialFactory credentialFactory,
                         Function<Locale, ConfigurationLocalizer> localizerFactory,
                         GoogleVisionConnectionTester connectionTester,
                         Function<Storage, BucketLister> bucketListerFactory,
                         OCRClientFactory<Map<String, Object>, OCRDocumentConfiguration> ocrClientFactory) {
    super(credentialFactory, localizerFactory, connectionTester, bucketListerFactory,
        StorageFactory::new, IntegrationInvoker::new, ocrClientFactory);
  }

  /**
   * Package-private, so only code in this package can create the production instance.
   */
  OCRDocumentIntegration() {
  }

  @Override
  protected OCRDelegateFactory<Map<String, Object>, OCRDocumentConfiguration> getOCRDelegateFactory() {
    // The constructor reference matches OCRDelegateFactory.get(config, gsa, proxy).
    return TextDetectionOCRDelegate::new;
  }

  @Override
  protected Function<SimpleConfiguration, OCRDocumentConfiguration> getConfigurationFactory() {
    return configurationFactory::createOCRDocumentConfiguration;
  }

  @Override
  protected OCRResultParser getResultParser(SimpleConfiguration integrationConfiguration) {
    // The configuration is ignored; a new text parser is returned on every call.
    return new OCRResultTextParser();
  }

  @Override
  protected List<PropertyDescriptor> getProperties(ConfigurationLocalizer localizer,
                                                   boolean readOnly) {
    // Adds no fields beyond what the base class defines; localizer and readOnly are unused.
    return Collections.emptyList();
  }
}
