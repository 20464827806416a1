/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.invocation.exceptions;

/** A checked failure of an invoker delegate; the invoker maps its cause. */
public class InvocationException extends Exception {
  public InvocationException(Exception cause) {
    super(cause);
  }
}
