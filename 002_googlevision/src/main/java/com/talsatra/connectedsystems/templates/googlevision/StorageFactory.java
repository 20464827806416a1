/*
 * Creates a Cloud Storage client for a service-account configuration, with transport options built
 * from the proxy data and credentials scoped to the Vision scopes. Each call builds a new client;
 * only the credential factory is kept per instance.
 */
package com.talsatra.connectedsystems.templates.googlevision;

import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.google.shared.CredentialFactory;
import com.talsatra.google.shared.GSAConfiguration;
import com.talsatra.google.shared.TransportOptionsFactory;
import com.google.auth.oauth2.OAuth2Credentials;
import com.google.cloud.TransportOptions;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;

import java.io.IOException;

public class StorageFactory {
  private final CredentialFactory credentialFactory;

  public StorageFactory() {
    credentialFactory = new CredentialFactory();
  }

  public Storage getStorage(GSAConfiguration gsa, ProxyConfigurationData proxyConfigurationData) throws IOException {
    TransportOptions transportOptions = TransportOptionsFactory.createFactory().createTransportOption(proxyConfigurationData);

    // Storage uses the same scope set as the Vision clients.
    OAuth2Credentials credentials = credentialFactory.getScopedCredentials(gsa, proxyConfigurationData, GoogleVisionConstants.VISION_SCOPES);

    StorageOptions options =
        StorageOptions.newBuilder()
            .setTransportOptions(transportOptions)
            .setCredentials(credentials)
            .build();

    return options.getService();
  }
}
