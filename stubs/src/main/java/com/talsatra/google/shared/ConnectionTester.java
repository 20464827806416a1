/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.google.shared;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;

/** Tests a service-account connection. */
public interface ConnectionTester {
  TestConnectionResult testConnection(GSAConfiguration gsaConfiguration, ExecutionContext executionContext);
}
