/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.google.shared;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;

/** The connected system's Google service-account key, the JSON key text. */
public class GSAConfiguration {
  public static final String SERVICE_ACCOUNT_KEY = "serviceAccountKey";
  private final String serviceAccountKey;

  private GSAConfiguration(String serviceAccountKey) {
    this.serviceAccountKey = serviceAccountKey;
  }

  public static GSAConfiguration from(SimpleConfiguration configuration) {
    return new GSAConfiguration(configuration.getValue(SERVICE_ACCOUNT_KEY));
  }

  public String getServiceAccountKey() {
    return serviceAccountKey;
  }

  public boolean isValid() {
    return serviceAccountKey != null && !serviceAccountKey.isBlank();
  }
}
