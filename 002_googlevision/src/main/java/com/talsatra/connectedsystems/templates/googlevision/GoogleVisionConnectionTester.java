/*
 * Checks that a service-account configuration can reach the Vision API in two stages: it first
 * obtains a scoped OAuth2 access token, then sends an annotate request through a Vision client
 * built from fresh credentials. verifyConnection validates the configuration before running the
 * stages, while testConnection runs them directly. The credential, Vision and localizer factories
 * are injected or defaulted, and an IOException or IllegalArgumentException from either stage is
 * turned into a designer-facing message through ExceptionErrorMapper.
 */
package com.talsatra.connectedsystems.templates.googlevision;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.google.shared.ConnectionTester;
import com.talsatra.google.shared.CredentialFactory;
import com.talsatra.google.shared.GSAConfiguration;
import com.google.api.services.vision.v1.Vision;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.OAuth2Credentials;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Locale;
import java.util.function.Function;

/**
 * Class to test connection for the document ocr connected system
 */
public class GoogleVisionConnectionTester implements ConnectionTester {
  private final CredentialFactory credentialFactory;
  private final VisionFactory visionFactory;
  /**
   * Builds a localizer for a given locale; the default is GoogleVisionLocalizer::createInstance,
   * and it is applied separately for the designer and execution locales.
   */
  private final Function<Locale, Localizer> localizerFactory;

  @VisibleForTesting
  public GoogleVisionConnectionTester(CredentialFactory credentialFactory, VisionFactory visionFactory, Function<Locale, Localizer> localizerFactory) {
    this.credentialFactory = credentialFactory;
    this.visionFactory = visionFactory;
    this.localizerFactory = localizerFactory;
  }

  public GoogleVisionConnectionTester() {
    credentialFactory = new CredentialFactory();
    visionFactory = new VisionFactory();
    localizerFactory = GoogleVisionLocalizer::createInstance;
  }

  public TestConnectionResult verifyConnection(SimpleConfiguration connectedSystemConfiguration, ExecutionContext executionContext) {
    GSAConfiguration gsaConfiguration = GSAConfiguration.from(connectedSystemConfiguration);
    // An invalid configuration is reported with a localized message before any network call is
    // made.
    if (!gsaConfiguration.isValid()) {
      Localizer designerLocalizer = localizerFactory.apply(executionContext.getDesignerLocale());
      return TestConnectionResult.error(designerLocalizer.getText("integration.validationError.connectedSystemRequired"));
    }
    return executeConnectionRequest(gsaConfiguration, executionContext);
  }

  public TestConnectionResult testConnection(GSAConfiguration gsaConfiguration, ExecutionContext executionContext) {
    return executeConnectionRequest(gsaConfiguration, executionContext);
  }

  /**
   * The token check runs before the annotate call, so a credential failure yields its own message
   * and no Vision request is sent.
   */
  private TestConnectionResult executeConnectionRequest(GSAConfiguration gsaConfiguration, ExecutionContext executionContext) {
    try {
      Localizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
      TestConnectionResult accessTokenTest = testAccessToken(gsaConfiguration, localizer, executionContext);
      if (!accessTokenTest.isSuccess()) {
        return accessTokenTest;
      }

      testAnnotate(gsaConfiguration, executionContext);
    } catch (IOException | IllegalArgumentException e) {
      Localizer executionLocalizer = localizerFactory.apply(executionContext.getExecutionLocale());
      Localizer designerLocalizer = localizerFactory.apply(executionContext.getDesignerLocale());
      ExceptionErrorMapper exceptionMapper = new ExceptionErrorMapper(executionLocalizer, designerLocalizer);
      ErrorTuple<IntegrationError> error = exceptionMapper.mapException(e);
      return TestConnectionResult.error(constructTestConnectMessage(error.getDesignerError()));
    }
    return TestConnectionResult.success();
  }

  private TestConnectionResult testAccessToken(GSAConfiguration gsaConfiguration, Localizer localizer, ExecutionContext executionContext) throws IOException {
    OAuth2Credentials credentials = credentialFactory.getScopedCredentials(gsaConfiguration, executionContext.getProxyConfigurationData(), GoogleVisionConstants.VISION_SCOPES);
    // refreshAccessToken performs the token exchange; a null token becomes an error result rather
    // than an exception.
    AccessToken accessToken = credentials.refreshAccessToken();
    if (accessToken == null) {
      return TestConnectionResult.error(localizer.getText("error.nullAccessToken"));
    }
    return TestConnectionResult.success();
  }

  private void testAnnotate(GSAConfiguration gsaConfiguration, ExecutionContext executionContext) throws IOException {
    // Credentials are requested again here rather than reused from the token test.
    OAuth2Credentials credentials = credentialFactory.getScopedCredentials(gsaConfiguration, executionContext.getProxyConfigurationData(), GoogleVisionConstants.VISION_SCOPES);
    Vision vision = visionFactory.getVision(credentials, executionContext.getProxyConfigurationData());
    // Passes a null request body; an IOException thrown here is mapped to a message in
    // executeConnectionRequest.
    vision.images().annotate(null).execute();
  }

  /**
   * Joins title and message with a newline and appends the detail on a third line only when it is
   * present, e.g. title T, message M and no detail give "T\nM".
   */
  private String constructTestConnectMessage(IntegrationError integrationError) {
    StringBuilder titleAndMessage = new StringBuilder().append(integrationError.getTitle()).append("\n")
      .append(integrationError.getMessage());
    if (integrationError.getDetail() != null) {
      titleAndMessage.append("\n").append(integrationError.getDetail());
    }
    return titleAndMessage.toString();
  }
}
