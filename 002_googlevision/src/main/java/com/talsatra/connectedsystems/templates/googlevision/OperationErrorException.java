/*
 * Checked exception for a failed Vision Operation, whose message is taken from the operation's
 * error.
 */
package com.talsatra.connectedsystems.templates.googlevision;

import com.google.api.services.vision.v1.model.Operation;

public class OperationErrorException extends Exception {
  private final Operation operation;

  public OperationErrorException(Operation operation) {
    this.operation = operation;
  }

  @Override
  public String getMessage() {
    return operation.getError().getMessage();
  }
}
