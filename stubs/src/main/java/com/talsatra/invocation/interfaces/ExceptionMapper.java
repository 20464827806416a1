/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.invocation.interfaces;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;

/** Turns an exception into a localized error. */
public interface ExceptionMapper {
  ErrorTuple<IntegrationError> mapException(Exception e);

  boolean isExpiredTokenException(Exception e);
}
