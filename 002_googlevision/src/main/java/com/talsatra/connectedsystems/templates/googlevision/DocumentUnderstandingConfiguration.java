/*
 * Extends the OCR document configuration with a key-value-pairs-only flag and a map of key hints,
 * and folds both into equality, hashing and the map view returned by asMap.
 */
package com.talsatra.connectedsystems.templates.googlevision;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;

import java.util.Map;

/**
 * Class for configuration of the Vision API OCR Templates
 */

public class DocumentUnderstandingConfiguration extends OCRDocumentConfiguration {
  private final boolean kvpOnly;
  private final Map<String, String> kvpHints;

  @VisibleForTesting
  DocumentUnderstandingConfiguration(Document file, String mimeType, String bucket, String generatedFileName, String fileType, boolean kvpOnly, Map<String, String> kvpHints) {
    super(file, mimeType, bucket, generatedFileName, fileType);
    this.kvpOnly = kvpOnly;
    this.kvpHints = kvpHints;
  }

  public boolean isKvpOnly() {
    return kvpOnly;
  }

  public Map<String, String> getKvpHints() {
    return kvpHints;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    // Exact class comparison means an instance of a different class is never equal to this one,
    // even when its fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    if (!super.equals(o)) {
      return false;
    }

    DocumentUnderstandingConfiguration that = (DocumentUnderstandingConfiguration) o;
    // Guava's Objects.equal tolerates a null hint map on either side.
    return isKvpOnly() == that.isKvpOnly() && Objects.equal(getKvpHints(), that.getKvpHints());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(super.hashCode(), isKvpOnly(), getKvpHints());
  }

  @Override
  public Map<String, Object> asMap() {
    Map<String, Object> ocrMap = super.asMap();
    putIfNotNull("Key-Value Pairs Only", isKvpOnly(), ocrMap);
    // kvpHints must not be null here, since size is called on it; an empty map leaves the Key
    // Hints entry out of the result.
    if (kvpHints.size() > 0) {
      ocrMap.put("Key Hints", getKvpHints());
    }
    return ocrMap;
  }
}
