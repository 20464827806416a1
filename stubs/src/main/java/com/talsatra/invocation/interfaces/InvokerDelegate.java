/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.invocation.interfaces;

import com.talsatra.invocation.exceptions.InvocationException;

/** One call that the invoker runs. */
@FunctionalInterface
public interface InvokerDelegate<T> {
  T invoke() throws InvocationException;
}
