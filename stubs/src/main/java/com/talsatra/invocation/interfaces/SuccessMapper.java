/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.invocation.interfaces;

import com.talsatra.invocation.exceptions.InvocationResponseException;

import java.util.Map;

/** Turns a delegate's result into the integration's result map. */
public interface SuccessMapper<T> {
  Map<String, Object> map(T result) throws InvocationResponseException;
}
