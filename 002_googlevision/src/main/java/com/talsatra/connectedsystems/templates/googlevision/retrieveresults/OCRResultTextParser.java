package com.talsatra.connectedsystems.templates.googlevision.retrieveresults;

import com.talsatra.connectedsystems.templates.googlevision.OCRResultParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Returns one full-text string per entry in the file's "responses" array.
 */
public class OCRResultTextParser extends OCRResultParser {

  /**
   * Consumes the file content from Google Storage, then attempts to
   * find the text from the file contents and returns it.
   *
   * If all of this happens successfully, we return a List of strings.
   *
   * However, the returned type is a List of Objects. This is because at any point during
   * this code path, Google could change the response it gives us, meaning that we
   * cannot safely cast to the types we expect. So instead we return a List of
   * Objects, where each Object is the String we retrieved from the File Contents.
   *
   *
   * @param fileContents File contents to come from Google Storage.
   * @return the text from the file contents.
   * @throws OCRResultParseException If we could not find the text within the file
   *         contents.
   */
  @Override
  public List<Object> parseSuccess(JsonNode fileContents) throws OCRResultParseException {
    try {
      List<Object> textList = new ArrayList<>();
      // withArray creates an empty "responses" array on the node when it is absent, so a file
      // without responses yields an empty list rather than an error.
      ArrayNode arrayNode = (ArrayNode) fileContents.withArray("responses");
      Iterator<JsonNode> iterator = arrayNode.iterator();
      while (iterator.hasNext()) {
        JsonNode wrapper = iterator.next();
        JsonNode text = wrapper.at("/fullTextAnnotation/text");

        // One response without text fails the whole file, not just that entry.
        if (text.isMissingNode()) {
          throw new OCRResultParseException();
        }

        // If the text node is not textual, textValue gives null, and that null is added to the
        // list.
        textList.add(text.textValue());
      }

      return textList;

    } catch (NullPointerException | ClassCastException | IndexOutOfBoundsException e) {
      throw new OCRResultParseException();
    }
  }
}
