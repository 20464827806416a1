/*
 * Builds Vision API clients that send requests through a proxy-aware HTTP transport and sign them
 * with the given credentials. The client's application name is read from a resource bundle.
 * getVisionAlpha differs from getVision only in setting the root URL to the document-understanding
 * URL from the same bundle.
 */
package com.talsatra.connectedsystems.templates.googlevision;

import com.talsatra.bootstrap.http.ProxyConfigData;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.google.proxy.ProxyToHttpTransportFactoryMapper;
import com.talsatra.google.shared.CredentialFactory;
import com.talsatra.google.shared.GSAConfiguration;
import com.talsatra.proxy.ProxyDataConverter;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.vision.v1.Vision;
import com.google.auth.Credentials;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.http.HttpTransportFactory;

import java.io.IOException;
import java.util.ResourceBundle;

public class VisionFactory {
  private final CredentialFactory credentialFactory;

  public VisionFactory() {
    credentialFactory = new CredentialFactory();
  }

  /**
   * Scopes the service-account credentials to the Vision scopes, then delegates to the credentials
   * overload.
   */
  public Vision getVision(
      GSAConfiguration gsa,
      ProxyConfigurationData proxyConfigurationData)
      throws IOException {
    Credentials credentials = credentialFactory.getScopedCredentials(gsa, proxyConfigurationData, GoogleVisionConstants.VISION_SCOPES);

    return getVision(credentials, proxyConfigurationData);
  }

  public Vision getVision(Credentials credentials, ProxyConfigurationData proxyConfigurationData) {
    ProxyConfigData proxyConfigData = ProxyDataConverter.convert(proxyConfigurationData);
    ProxyToHttpTransportFactoryMapper proxyMapper = new ProxyToHttpTransportFactoryMapper();

    HttpTransportFactory factory = proxyMapper.createCustomHttpTransportFactory(proxyConfigData);
    // Each request gets a new credentials adapter, which adds the authorization headers.
    HttpRequestInitializer requestInitializer = (request) -> new HttpCredentialsAdapter(credentials).initialize(request);
    // The bundle is looked up on every call; ResourceBundle throws MissingResourceException if the
    // bundle or a key is absent.
    ResourceBundle bundle = ResourceBundle.getBundle("com.talsatra.connectedsystems.templates.googlevision.properties");
    String applicationName = bundle.getString("applicationName");

    return new Vision.Builder(factory.create(), new GsonFactory(), requestInitializer).setApplicationName(applicationName).build();
  }

  public Vision getVisionAlpha(
      Credentials credentials,
      ProxyConfigurationData proxyConfigurationData) {
    ProxyConfigData proxyConfigData = ProxyDataConverter.convert(proxyConfigurationData);
    ProxyToHttpTransportFactoryMapper proxyMapper = new ProxyToHttpTransportFactoryMapper();

    HttpTransportFactory factory = proxyMapper.createCustomHttpTransportFactory(proxyConfigData);
    HttpRequestInitializer requestInitializer = (request) -> new HttpCredentialsAdapter(credentials).initialize(request);

    ResourceBundle bundle = ResourceBundle.getBundle("com.talsatra.connectedsystems.templates.googlevision.properties");
    String applicationName = bundle.getString("applicationName");
    String documentUnderstandingUrl = bundle.getString("documentUnderstandingUrl");

    // The root URL replaces the client's default endpoint, so every call from this client goes to
    // the document-understanding URL.
    return new Vision.Builder(factory.create(), new GsonFactory(), requestInitializer)
        .setRootUrl(documentUnderstandingUrl)
        .setApplicationName(applicationName).build();
  }
}
