/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.invocation;

import com.talsatra.invocation.interfaces.ExceptionMapper;
import com.talsatra.invocation.interfaces.InvokerDelegate;
import com.talsatra.invocation.interfaces.RequestDetailsProvider;
import com.talsatra.invocation.interfaces.ResponseDetailsProvider;
import com.talsatra.invocation.interfaces.SuccessMapper;

/** One step of an invocation: the call and the parts that describe and map its outcome. */
public class InvokerContext<T> {
  final InvokerDelegate<T> delegate;
  final RequestDetailsProvider requestDetailsProvider;
  final ResponseDetailsProvider<T> responseDetailsProvider;
  final SuccessMapper<T> successMapper;
  final ExceptionMapper exceptionMapper;

  public InvokerContext(InvokerDelegate<T> delegate, RequestDetailsProvider requestDetailsProvider,
      ResponseDetailsProvider<T> responseDetailsProvider, SuccessMapper<T> successMapper,
      ExceptionMapper exceptionMapper) {
    this.delegate = delegate;
    this.requestDetailsProvider = requestDetailsProvider;
    this.responseDetailsProvider = responseDetailsProvider;
    this.successMapper = successMapper;
    this.exceptionMapper = exceptionMapper;
  }
}
