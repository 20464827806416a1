/*
 * Configures the key-value-pair (document parsing) variant of the OCR integration by supplying the
 * hooks that AbstractOCRIntegration asks for. Those hooks are a converter from SimpleConfiguration
 * to DocumentUnderstandingConfiguration, a factory producing KeyValuePairOCRDelegate, a result
 * parser chosen by a boolean setting, and the property descriptors. The properties are a boolean
 * "key-value pairs only" flag and a grouped local type holding one text field per key hint type.
 * The flag read back in getResultParser is the same KVP_ONLY_KEY property declared in
 * getProperties, so the two must keep using the same key.
 */
package com.talsatra.connectedsystems.templates.googlevision.integrations;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templates.googlevision.BucketLister;
import com.talsatra.connectedsystems.templates.googlevision.ConfigurationLocalizer;
import com.talsatra.connectedsystems.templates.googlevision.DocumentUnderstandingConfiguration;
import com.talsatra.connectedsystems.templates.googlevision.GoogleVisionConnectionTester;
import com.talsatra.connectedsystems.templates.googlevision.GoogleVisionConstants;
import com.talsatra.connectedsystems.templates.googlevision.OCRClientFactory;
import com.talsatra.connectedsystems.templates.googlevision.OCRConfigurationFactory;
import com.talsatra.connectedsystems.templates.googlevision.StorageFactory;
import com.talsatra.connectedsystems.templates.googlevision.ocr.KeyValuePairOCRDelegate;
import com.talsatra.connectedsystems.templates.googlevision.ocr.OCRDelegateFactory;
import com.talsatra.connectedsystems.templates.googlevision.retrieveresults.KeyValueResultParser;
import com.talsatra.connectedsystems.templates.googlevision.retrieveresults.NoOpResultParser;
import com.talsatra.connectedsystems.templates.googlevision.retrieveresults.OCRResultParser;
import com.talsatra.google.shared.CredentialFactory;
import com.talsatra.invocation.IntegrationInvoker;
import com.google.cloud.storage.Storage;
import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Google Document Understanding Integration (key value pair detection).
 */
public class DocumentUnderstandingIntegration extends AbstractOCRIntegration<IntegrationResponse.Builder,
    DocumentUnderstandingConfiguration> {
  /**
   * One factory per integration instance; getConfigurationFactory hands out a method reference
   * bound to this field.
   */
  private final OCRConfigurationFactory configurationFactory = new OCRConfigurationFactory();

  /**
   * Leaves every collaborator to the base class's no-argument constructor.
   */
  public DocumentUnderstandingIntegration() {
  }

  /**
   * Injects the given collaborators, while fixing the storage factory to StorageFactory::new and
   * the invoker to IntegrationInvoker::new, so only the passed-in parts can be swapped.
   */
  @VisibleForTesting
  DocumentUnderstandingIntegration(CredentialFactory credentialFactory, Function<Locale, ConfigurationLocalizer> localizerFactory, GoogleVisionConnectionTester connectionTester, Function<Storage,
      BucketLister> bucketListerFactory, OCRClientFactory<IntegrationResponse.Builder,
      DocumentUnderstandingConfiguration> ocrClientFactory) {
    super(credentialFactory, localizerFactory, connectionTester, bucketListerFactory, StorageFactory::new, IntegrationInvoker::new, ocrClientFactory);
  }

  @Override
  protected Function<SimpleConfiguration, DocumentUnderstandingConfiguration> getConfigurationFactory() {
    // Each call returns a function that converts a SimpleConfiguration into the
    // DocumentUnderstandingConfiguration consumed by KeyValuePairOCRDelegate.
    return configurationFactory::createDocumentUnderstandingConfiguration;
  }

  @Override
  protected OCRDelegateFactory<IntegrationResponse.Builder,
      DocumentUnderstandingConfiguration> getOCRDelegateFactory() {
    // The constructor reference fits OCRDelegateFactory.get(config, gsa, proxy) through the
    // delegate's three-argument public constructor, which builds its own HTTP client, Vision
    // factory, credentials and poller.
    return KeyValuePairOCRDelegate::new;
  }

  @Override
  protected OCRResultParser getResultParser(SimpleConfiguration integrationConfiguration) {
    // Boolean.TRUE.equals treats an unset or non-Boolean value as false, so a missing flag selects
    // NoOpResultParser instead of throwing.
    boolean kvpOnly = Boolean.TRUE.equals(integrationConfiguration.getValue(GoogleVisionConstants.KVP_ONLY_KEY));
    if (kvpOnly) {
      return new KeyValueResultParser();
    }
    return new NoOpResultParser();
  }

  @Override
  protected List<PropertyDescriptor> getProperties(ConfigurationLocalizer localizer,
                                                   boolean readOnly) {
    // Returns two descriptors in this order: the optional, expressionable kvp-only flag, then the
    // key hints group; readOnly is applied only to the flag.
    return Arrays.asList(
      booleanProperty(GoogleVisionConstants.KVP_ONLY_KEY)
        .label(localizer.getIntLabel(GoogleVisionConstants.KVP_ONLY_KEY))
        .instructionText(localizer.getIntInstructions(GoogleVisionConstants.KVP_ONLY_KEY))
        .isRequired(false)
        .isExpressionable(true)
        .isReadOnly(readOnly)
        .build(),
        buildKeyHintsLocalType(localizer));
  }

  /**
   * Wraps the per-type hint fields in a local type keyed by KEYHINTS_KEY, so they show up as one
   * labelled, localized group.
   */
  private PropertyDescriptor buildKeyHintsLocalType(ConfigurationLocalizer localizer) {
    return localTypeProperty(
            localType(GoogleVisionConstants.KEYHINTS_KEY)
                    .properties(buildKeyHintsProperties(localizer))
                    .build(),
            GoogleVisionConstants.KEYHINTS_KEY)
            .label(localizer.getIntLabel(GoogleVisionConstants.KEYHINTS_KEY))
            .instructionText(localizer.getIntInstructions(GoogleVisionConstants.KEYHINTS_KEY))
            .build();
  }

  private List<PropertyDescriptor> buildKeyHintsProperties(ConfigurationLocalizer localizer) {
    // One optional, expressionable text field per entry of KEY_HINT_TYPES; the placeholder is
    // localized, but the label is the raw hint type string.
    return GoogleVisionConstants.KEY_HINT_TYPES.stream()
            .map(keyHintType -> textProperty(keyHintType)
                    .isRequired(false)
                    .isExpressionable(true)
                    .placeholder(localizer.getIntPlaceholder(keyHintType))
                    .label(keyHintType)
                    .build())
            .collect(Collectors.toList());
  }
}
