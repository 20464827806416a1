/*
 * Checks how OCRConfigurationFactory turns a SimpleConfiguration into OCR and document
 * understanding settings. It also checks how KVPHintsBuilder inverts hints from value type to key
 * names. The same configuration object is changed with setValue between calls, so later calls see
 * the new file type.
 */
package com.talsatra.connectedsystems.templates.googlevision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class OCRConfigurationFactoryTest {
  private final OCRConfigurationFactory factory = new OCRConfigurationFactory();

  @Test
  void fileTypesGiveTheirMimeTypesAndEachConfigurationItsOwnName() {
    SimpleConfiguration configuration = new SimpleConfiguration().setValue("fileType", "PDF").setValue("bucket", "b");
    OCRDocumentConfiguration pdf = factory.createOCRDocumentConfiguration(configuration);
    assertEquals("application/pdf", pdf.getMimeType());
    // Two configurations built from the same input get different generated file names.
    assertNotEquals(pdf.getGeneratedFileName(), factory.createOCRDocumentConfiguration(configuration).getGeneratedFileName());
    assertEquals("image/tiff", factory.createOCRDocumentConfiguration(configuration.setValue("fileType", "TIFF")).getMimeType());
    // File type values are case-sensitive, so lowercase pdf is rejected.
    assertThrows(IllegalArgumentException.class,
        () -> factory.createOCRDocumentConfiguration(configuration.setValue("fileType", "pdf")));
  }

  @Test
  void documentUnderstandingKeepsTheGivenHintsAndTreatsAMissingCheckboxAsFalse() {
    Map<String, PropertyState> hints = new HashMap<>();
    hints.put("PRICE", new PropertyState("Total, Amount"));
    // A hint with a null value is left out of getKvpHints, and the unset keyValuePairsOnly value
    // reads as false.
    hints.put("DATE", new PropertyState(null));
    DocumentUnderstandingConfiguration configuration = factory.createDocumentUnderstandingConfiguration(
        new SimpleConfiguration().setValue("fileType", "PDF").setValue("keyHints", hints));
    assertFalse(configuration.isKvpOnly());
    assertEquals(Map.of("PRICE", "Total, Amount"), configuration.getKvpHints());
    // Transposing splits each hint on commas and trims the spaces, so PRICE with "Total, Amount"
    // maps both Total and Amount to PRICE.
    assertEquals(Map.of("Total", List.of("PRICE"), "Amount", List.of("PRICE")),
        new KVPHintsBuilder().transpose(configuration.getKvpHints()));
  }

  @Test
  void transposedHintsListEveryValueTypeOfAKey() {
    // LinkedHashMap fixes the hint order, so the types for total come out as PRICE then NUMBER.
    // The empty DATE hint adds no key.
    Map<String, String> hints = new java.util.LinkedHashMap<>();
    hints.put("PRICE", "total, amount");
    hints.put("NUMBER", "total");
    hints.put("DATE", "");
    assertEquals(Map.of("total", List.of("PRICE", "NUMBER"), "amount", List.of("PRICE")),
        new KVPHintsBuilder().transpose(hints));
  }
}
