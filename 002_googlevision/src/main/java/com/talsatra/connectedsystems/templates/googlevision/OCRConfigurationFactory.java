/*
 * Builds OCR and document-understanding configurations from a SimpleConfiguration's values. Both
 * builders read the document, file type and bucket, derive the MIME type from the file type, and
 * give the upload a random file name. Document understanding adds a key-value-only flag and a map
 * of key hints.
 */
package com.talsatra.connectedsystems.templates.googlevision;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;

import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.http.entity.ContentType;

public class OCRConfigurationFactory {

  public OCRDocumentConfiguration createOCRDocumentConfiguration(SimpleConfiguration configuration) {
    // Read once and passed both to getMimeType and to the configuration.
    String fileType = extractFileType(configuration);

    return new OCRDocumentConfiguration(
        extractDocument(configuration),
        getMimeType(fileType),
        extractBucket(configuration),
        generateFileName(),
        fileType);
  }

  public DocumentUnderstandingConfiguration createDocumentUnderstandingConfiguration(SimpleConfiguration configuration) {
    String fileType = extractFileType(configuration);

    return new DocumentUnderstandingConfiguration(
        extractDocument(configuration),
        getMimeType(fileType),
        extractBucket(configuration),
        generateFileName(),
        fileType,
        extractKvpOnly(configuration),
        extractKvpHints(configuration));
  }

  /**
   * Boolean.TRUE.equals makes a missing or null value read as false.
   */
  private boolean extractKvpOnly(SimpleConfiguration configuration) {
    return Boolean.TRUE.equals(configuration.getValue(GoogleVisionConstants.KVP_ONLY_KEY));
  }

  private Map<String, String> extractKvpHints(SimpleConfiguration configuration) {
    Map<String, PropertyState> keysValuePropertyState = configuration.getValue(GoogleVisionConstants.KEYHINTS_KEY);

    // Hints whose value is null are dropped first, since Collectors.toMap throws on null values;
    // each remaining value is cast to String.
    return keysValuePropertyState
        .entrySet()
        .stream()
        .filter(entry -> entry.getValue().getValue() != null)
        .collect(Collectors.toMap(Map.Entry::getKey, entry -> (String) entry.getValue().getValue()));
  }

  /**
   * A new random UUID per call, so two configurations built from the same input get different file
   * names and are not equal.
   */
  private String generateFileName() {
    return UUID.randomUUID().toString();
  }

  private Document extractDocument(SimpleConfiguration configuration) {
    return configuration.getValue(GoogleVisionConstants.DOCUMENT);
  }

  private String extractFileType(SimpleConfiguration configuration) {
    return configuration.getValue(GoogleVisionConstants.FILE_TYPE);
  }

  private String extractBucket(SimpleConfiguration configuration) {
    return configuration.getValue(GoogleVisionConstants.BUCKET);
  }

  /**
   * Only the PDF and TIFF types are accepted; any other type throws IllegalArgumentException, and
   * a null type fails at the first equals call with a NullPointerException.
   */
  private String getMimeType(String fileType) {
    String mimeType;

    if (fileType.equals(GoogleVisionConstants.PDF_TYPE)) {
      mimeType = GoogleVisionConstants.PDF_MIME;
    } else if (fileType.equals(GoogleVisionConstants.TIFF_TYPE)) {
      mimeType = ContentType.IMAGE_TIFF.getMimeType();
    } else {
      throw new IllegalArgumentException("Invalid file type selected: " + fileType);
    }

    return mimeType;
  }
}
