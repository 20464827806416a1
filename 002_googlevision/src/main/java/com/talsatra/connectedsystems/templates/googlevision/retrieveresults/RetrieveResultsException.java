/*
 * Signals a result file whose JSON holds a top-level "error" object, and keeps that file's JSON so
 * the caller can inspect it.
 */
package com.talsatra.connectedsystems.templates.googlevision.retrieveresults;

import com.talsatra.connectedsystems.templates.googlevision.OCRResultParseException;
import com.fasterxml.jackson.databind.JsonNode;

public class RetrieveResultsException extends OCRResultParseException {

  private final JsonNode fileContents;

  public RetrieveResultsException(JsonNode fileContents) {
    this.fileContents = fileContents;
  }

  public JsonNode getFileContents() {
    return fileContents;
  }
}
