/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.google.shared;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor.TextPropertyDescriptorBuilder;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;

/** A connected-system template whose one field is a Google service-account key. */
public class GoogleServiceAccountConnectedSystem {
  private final ConnectionTester connectionTester;

  public GoogleServiceAccountConnectedSystem(ConnectionTester connectionTester) {
    this.connectionTester = connectionTester;
  }

  public SimpleConfiguration getConfiguration(SimpleConfiguration configuration, ExecutionContext executionContext) {
    return configuration.setProperties(new TextPropertyDescriptorBuilder(GSAConfiguration.SERVICE_ACCOUNT_KEY, null)
        .label("Service Account Key")
        .isRequired(true)
        .build());
  }

  public TestConnectionResult testConnection(SimpleConfiguration configuration, ExecutionContext executionContext) {
    return connectionTester.testConnection(GSAConfiguration.from(configuration), executionContext);
  }
}
