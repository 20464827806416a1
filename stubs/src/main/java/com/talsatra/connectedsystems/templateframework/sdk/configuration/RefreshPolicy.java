/* Stand-in for the host platform's connected-system SDK: only the members that the plug-in calls. */
package com.talsatra.connectedsystems.templateframework.sdk.configuration;

/** When the host rebuilds the form after a field changes. */
public enum RefreshPolicy {
  NEVER, ALWAYS
}
