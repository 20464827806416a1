/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.invocation.exceptions;

/** Thrown by a success mapper when a response holds an error; the invoker maps its cause. */
public class InvocationResponseException extends Exception {
  public InvocationResponseException(Exception cause) {
    super(cause);
  }
}
