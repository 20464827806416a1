/*
 * Builds small result-file JSON trees and checks what each parseFileContents returns or throws.
 * The text parser gives one string per response. The key-value parser gives one map per
 * KEY_VALUE_PAIR block. The no-op parser gives back the tree itself. A top-level error makes all
 * three parsers throw RetrieveResultsException carrying the file.
 */
package com.talsatra.connectedsystems.templates.googlevision.retrieveresults;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talsatra.connectedsystems.templates.googlevision.OCRResultParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ResultParsersTest {
  private static JsonNode json(String text) throws Exception {
    // Single quotes become double quotes so the JSON literals need no escaping, which means no
    // test text here can hold an apostrophe.
    return new ObjectMapper().readTree(text.replace('\'', '"'));
  }

  @Test
  void textParserGivesOneTextPerResponseAndFailsOnAResponseWithoutText() throws Exception {
    OCRResultTextParser parser = new OCRResultTextParser();
    assertEquals(List.of("page one", "page two"), parser.parseFileContents(json(
        "{'responses':[{'fullTextAnnotation':{'text':'page one'}},{'fullTextAnnotation':{'text':'page two'}}]}")));
    // A file with no responses array gives an empty list, not an error.
    assertEquals(List.of(), parser.parseFileContents(json("{}")));
    // A response without fullTextAnnotation must fail rather than give an empty string.
    assertThrows(OCRResultParseException.class,
        () -> parser.parseFileContents(json("{'responses':[{'context':{}}]}")));
  }

  @Test
  void aResultFileWithAnErrorFailsEveryParser() throws Exception {
    JsonNode error = json("{'error':{'code':3,'message':'Bad document'}}");
    for (OCRResultParser parser : List.of(new OCRResultTextParser(), new KeyValueResultParser(), new NoOpResultParser())) {
      RetrieveResultsException e = assertThrows(RetrieveResultsException.class, () -> parser.parseFileContents(error));
      // The exception must carry a tree equal to the parsed file, so callers can report the raw
      // contents.
      assertEquals(error, e.getFileContents());
    }
  }

  @Test
  void keyValueParserKeepsOnlyKeyValueBlocksAndSkipsBlankPages() throws Exception {
    // One file mixes a response with only context, a TEXT block, a block with no blockType and a
    // KEY_VALUE_PAIR block; only the last may reach the result.
    JsonNode file = json("{'responses':[{'context':{}},{'fullTextAnnotation':{'pages':[{'blocks':["
        + "{'blockType':'TEXT'},{},"
        + "{'blockType':'KEY_VALUE_PAIR','confidence':1,'keyValuePair':{'key':'Total','valueType':'PRICE',"
        + "'keyBlock':{'mergedText':'Total'},'valueBlock':{'mergedText':'12.50'}}}]}]}}]}");
    // Key and keyId both match the key block's mergedText here, and confidence must come out as
    // the integer 1.
    assertEquals(List.of(Map.of("keyId", "Total", "key", "Total", "value", "12.50", "valueType", "PRICE",
        "confidence", 1)), new KeyValueResultParser().parseFileContents(file));
    // Pages given as a string instead of an array must fail with OCRResultParseException.
    assertThrows(OCRResultParseException.class, () -> new KeyValueResultParser().parseFileContents(
        json("{'responses':[{'fullTextAnnotation':{'pages':'none'}}]}")));
  }

  @Test
  void noOpParserPassesTheFileThrough() throws Exception {
    JsonNode file = json("{'responses':[{'fullTextAnnotation':{'text':'raw'}}]}");
    // The whole tree comes back as the single element of the list.
    assertEquals(List.of(file), new NoOpResultParser().parseFileContents(file));
  }
}
