/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.invocation.interfaces;

import java.util.Map;

/** Describes a request for the host's diagnostics. */
public interface RequestDetailsProvider {
  Map<String, Object> getRequestDetails();
}
