/*
 * Lets the OCRResultParser flow accept a result file without extracting anything. A successful
 * file's whole JSON tree becomes the single entry of an immutable list.
 */
package com.talsatra.connectedsystems.templates.googlevision.retrieveresults;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.List;

/**
 * Passes the raw result through unparsed: the file's contents are the one entry of the list.
 */
public class NoOpResultParser extends OCRResultParser {

  @Override
  protected List<Object> parseSuccess(JsonNode fileContents) {
    return Collections.singletonList(fileContents);
  }
}
