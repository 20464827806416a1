package com.talsatra.connectedsystems.templates.googlevision.retrieveresults;

import com.talsatra.connectedsystems.templates.googlevision.OCRResultParseException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * Gives each result file a shared error check before a subclass does the format-specific parsing.
 */
public abstract class OCRResultParser {

  /**
   * Attempts to parse file results for successful runs returned by Google
   * OCR.
   * @param fileContents File contents to come from Google Storage.
   * @return the values parsed from the file.
   */
  List<Object> parseFileContents(JsonNode fileContents) throws OCRResultParseException {

    // Check for an "error" tag from Google
    JsonNode error = fileContents.at("/error");
    // Any top-level "error" field, whatever its value, stops parsing. The whole file is carried in
    // the exception for callers to inspect.
    if (!error.isMissingNode()) {
      throw new RetrieveResultsException(fileContents);
    }

    return parseSuccess(fileContents);
  }

  /**
   * This method is run *after* we detect that the file contents DON'T have an "error" tag.
   * The file contents are guaranteed to be Json.
   *
   * However, this method will be called for each individual file being parsed. So the
   * returned List from the parseSuccess method should include all possible values parsed
   * from the file.
   *
   * @param fileContents fileContents are guaranteed to be Json.
   * @return List of parsed objects from the file.
   * @throws OCRResultParseException
   */
  protected abstract List<Object> parseSuccess(JsonNode fileContents)
      throws OCRResultParseException;
}
