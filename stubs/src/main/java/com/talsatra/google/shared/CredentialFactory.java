/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.google.shared;

import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.google.proxy.ProxyToHttpTransportFactoryMapper;
import com.talsatra.proxy.ProxyDataConverter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;

import java.io.IOException;
import java.net.URI;
import java.util.List;

/** Service-account credentials from the connected system's key, refreshing through the proxy. */
public class CredentialFactory {
  private static final String DEFAULT_TOKEN_URI = "https://oauth2.googleapis.com/token";

  public GoogleCredentials getScopedCredentials(GSAConfiguration gsa, ProxyConfigurationData proxyConfigurationData,
      List<String> scopes) throws IOException {
    if (!gsa.isValid()) {
      throw new IOException("No service account key is configured");
    }
    JsonNode key = new ObjectMapper().readTree(gsa.getServiceAccountKey());
    return ServiceAccountCredentials.newBuilder()
        .setClientEmail(key.path("client_email").asText(null))
        .setPrivateKeyId(key.path("private_key_id").asText(null))
        .setPrivateKeyString(key.path("private_key").asText(""))
        .setProjectId(key.path("project_id").asText(null))
        .setTokenServerUri(URI.create(key.path("token_uri").asText(DEFAULT_TOKEN_URI)))
        .setHttpTransportFactory(new ProxyToHttpTransportFactoryMapper()
            .createCustomHttpTransportFactory(ProxyDataConverter.convert(proxyConfigurationData)))
        .setScopes(scopes)
        .build();
  }
}
