/*
 * Wraps any exception as an InvocationException so the invocation framework can handle it.
 */
package com.talsatra.connectedsystems.templates.googlevision;

import com.talsatra.invocation.exceptions.InvocationException;

public class OCRException extends InvocationException {
  public OCRException(Exception innerException) {
    super(innerException);
  }
}
