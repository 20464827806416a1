/*
 * Extracts key-value pairs from one Vision result file. parseSuccess converts the JSON tree into
 * nested maps and walks responses, then fullTextAnnotation, pages and blocks. It keeps only blocks
 * whose blockType is KEY_VALUE_PAIR and turns each one into a KvpResult. Jackson then converts
 * each KvpResult back into a map of its public fields. A value of an unexpected type along that
 * path raises a ClassCastException, which is reported as an OCRResultParseException.
 */
package com.talsatra.connectedsystems.templates.googlevision.retrieveresults;

import com.talsatra.connectedsystems.templates.googlevision.OCRResultParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class KeyValueResultParser extends OCRResultParser {

  /**
   * The public fields are what Jackson's convertValue reads, so they become the map keys keyId,
   * key, value, valueType and confidence.
   */
  private static class KvpResult {
    public final Object keyId;
    public final Object key;
    public final Object value;
    public final Object valueType;
    public final Object confidence;

    private KvpResult(Object keyId, Object key, Object value, Object confidence, Object valueType) {

      this.keyId = keyId;
      this.key = key;
      this.value = value;
      this.confidence = confidence;
      this.valueType = valueType;
    }

    /**
     * For the sample below, keyId is "1234", value is "01-01-2020" and valueType is "DATE".
     * confidence is the block's "1", not the pair's "0.97000003".
     */
    public static KvpResult from(Map<String, Object> block) {
      // {
      //      "boundingBox": {},
      //      "blockType": "KEY_VALUE_PAIR",
      //      "keyValuePair": {
      //        "key": "1234",
      //        "keyBlock": {"mergedText":"1234"},
      //        "valueBlock": {"mergedText":"01-01-2020"},
      //        "valueType": "DATE",
      //        "confidence": "0.97000003"
      //      },
      //      "confidence": "1"
      //    }
      Object confidence = block.get("confidence");

      @SuppressWarnings("unchecked")
      Map<String, Object> keyValuePair = (Map<String, Object>) block.get("keyValuePair");

      // The pair's "key" entry becomes keyId; the readable key is the key block's merged text.
      Object key = keyValuePair.get("key");

      @SuppressWarnings("unchecked")
      Map<String, Object> keyBlock = (Map<String, Object>) keyValuePair.get("keyBlock");

      Object keyText = keyBlock.get("mergedText");

      @SuppressWarnings("unchecked")
      Map<String, Object> valueBlock = (Map<String, Object>) keyValuePair.get("valueBlock");

      Object valueText = valueBlock.get("mergedText");
      Object valueType = keyValuePair.get("valueType");

      return new KvpResult(key, keyText, valueText, confidence, valueType);
    }
  }

  @Override
  public List<Object> parseSuccess(JsonNode fileContents) throws OCRResultParseException {
    try {
      ObjectMapper objectMapper = new ObjectMapper();
      // The same type reference is used twice: once to read the whole file and once to turn each
      // KvpResult into a map.
      TypeReference<Map<String, Object>> ref = new TypeReference<Map<String, Object>>() {};
      Map<String, Object> map = objectMapper.convertValue(fileContents, ref);

      @SuppressWarnings("unchecked")
      List<Map<String, Object>> responses = (List<Map<String, Object>>) map.get("responses");

      @SuppressWarnings("unchecked")
      List<Object> collect =
          responses
              .stream()
              .map(item -> (Map<String, Object>) item.get("fullTextAnnotation"))
              // A response without a full text annotation, such as a blank page, holds no blocks.
              .filter(Objects::nonNull)
              .flatMap(it -> ((List<Map<String, Object>>) it.get("pages")).stream())
              .flatMap(page -> ((List<Map<String, Object>>) page.get("blocks")).stream())
              .filter(block -> "KEY_VALUE_PAIR".equals(block.get("blockType")))
              .map(KvpResult::from)
              .map(kvp -> objectMapper.convertValue(kvp, ref))
              .collect(Collectors.toList());

      return collect;
    } catch (ClassCastException e) {
      // The ClassCastException is not attached, so callers see only that parsing failed.
      throw new OCRResultParseException();
    }
  }
}
