/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.invocation.interfaces;

import java.util.Map;

/** Describes a response, or the exception that took its place, for the host's diagnostics. */
public interface ResponseDetailsProvider<T> {
  Map<String, Object> getResponseDetails(T result);

  Map<String, Object> getResponseDetails(T result, Exception e);
}
