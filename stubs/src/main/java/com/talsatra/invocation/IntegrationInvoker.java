/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.invocation;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.invocation.exceptions.InvocationException;
import com.talsatra.invocation.exceptions.InvocationResponseException;
import com.talsatra.invocation.interfaces.ExceptionMapper;
import com.talsatra.invocation.interfaces.InvokerDelegate;
import com.talsatra.invocation.interfaces.RequestDetailsProvider;
import com.talsatra.invocation.interfaces.ResponseDetailsProvider;
import com.talsatra.invocation.interfaces.SuccessMapper;

import java.util.LinkedHashMap;
import java.util.Map;

/** Runs invoker steps in order and gathers their results and details into one response. */
public class IntegrationInvoker<T> {

  public IntegrationInvoker(ExecutionContext executionContext) {
  }

  public IntegrationResponse invoke(InvokerDelegate<T> delegate, RequestDetailsProvider requestDetailsProvider,
      ResponseDetailsProvider<T> responseDetailsProvider, SuccessMapper<T> successMapper,
      ExceptionMapper exceptionMapper) {
    return invoke(new InvokerContext[] {
        new InvokerContext<>(delegate, requestDetailsProvider, responseDetailsProvider, successMapper, exceptionMapper)});
  }

  /** The first exception stops the run and gives the error response, with the details so far. */
  @SuppressWarnings({"rawtypes", "unchecked"})
  public IntegrationResponse invoke(InvokerContext[] contexts) {
    Map<String, Object> requestDetails = new LinkedHashMap<>();
    Map<String, Object> responseDetails = new LinkedHashMap<>();
    Map<String, Object> result = new LinkedHashMap<>();
    for (InvokerContext context : contexts) {
      requestDetails.putAll(context.requestDetailsProvider.getRequestDetails());
      Object value = null;
      try {
        value = context.delegate.invoke();
        result.putAll(context.successMapper.map(value));
        responseDetails.putAll(context.responseDetailsProvider.getResponseDetails(value));
      } catch (Exception e) {
        Exception cause = unwrap(e);
        responseDetails.putAll(context.responseDetailsProvider.getResponseDetails(value, cause));
        return IntegrationResponse.forError(context.exceptionMapper.mapException(cause).getExecutionError())
            .withRequestDetails(requestDetails)
            .withResponseDetails(responseDetails)
            .build();
      }
    }
    return IntegrationResponse.forSuccess(result)
        .withRequestDetails(requestDetails)
        .withResponseDetails(responseDetails)
        .build();
  }

  private Exception unwrap(Exception e) {
    boolean plain = e.getClass() == InvocationException.class || e.getClass() == InvocationResponseException.class;
    return plain && e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
  }
}
