/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.invocation.generics;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.invocation.interfaces.ResponseDetailsProvider;

import java.util.LinkedHashMap;
import java.util.Map;

/** Names the type of the result, or the exception and its message. */
public class GenericResponseDetailsProvider<T> implements ResponseDetailsProvider<T> {
  public GenericResponseDetailsProvider(Localizer localizer) {
  }

  @Override
  public Map<String, Object> getResponseDetails(T result) {
    Map<String, Object> details = new LinkedHashMap<>();
    details.put("Result Type", result == null ? null : result.getClass().getSimpleName());
    return details;
  }

  @Override
  public Map<String, Object> getResponseDetails(T result, Exception e) {
    Map<String, Object> details = new LinkedHashMap<>();
    details.put("Exception", e.getClass().getName());
    details.put("Exception Message", e.getMessage());
    return details;
  }
}
