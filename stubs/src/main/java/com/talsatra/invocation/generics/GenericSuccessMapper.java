/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.invocation.generics;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.invocation.interfaces.SuccessMapper;

import java.util.Map;

/** Returns a map result as it is, and the result map of a response builder. */
public class GenericSuccessMapper implements SuccessMapper<Object> {
  @Override
  @SuppressWarnings("unchecked")
  public Map<String, Object> map(Object result) {
    if (result instanceof IntegrationResponse.Builder) {
      return ((IntegrationResponse.Builder) result).getResult();
    }
    return (Map<String, Object>) result;
  }
}
