/*
 * Holds the immutable inputs for one OCR request: the document, its type and MIME type, the target
 * bucket and the generated storage file name. Value equality covers all five fields. asMap exposes
 * only the document, file type and bucket, in that order, and skips values that are null or print
 * as empty.
 */
package com.talsatra.connectedsystems.templates.googlevision;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.google.common.annotations.VisibleForTesting;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class OCRDocumentConfiguration implements Mappable<String, Object> {
  private final Document file;
  private final String generatedFileName;
  private final String fileType;
  private final String bucket;
  private final String mimeType;


  /**
   * Package-private, so instances come from OCRConfigurationFactory in this package or from tests.
   */
  @VisibleForTesting
  OCRDocumentConfiguration(
      Document file,
      String mimeType,
      String bucket,
      String generatedFileName,
      String fileType) {
    this.file = file;
    this.mimeType = mimeType;
    this.bucket = bucket;
    this.generatedFileName = generatedFileName;
    this.fileType = fileType;
  }

  public String getBucket() {
    return bucket;
  }

  public Document getFile() {
    return file;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    OCRDocumentConfiguration that = (OCRDocumentConfiguration) o;
    return getFile().equals(that.getFile())
        && getGeneratedFileName().equals(that.getGeneratedFileName())
        && getFileType().equals(that.getFileType())
        && getBucket().equals(that.getBucket())
        && getMimeType().equals(that.getMimeType());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getFile(), getGeneratedFileName(), getFileType(), getBucket(), getMimeType());
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getGeneratedFileName() {
    return generatedFileName;
  }

  public String getFileType() {
    return fileType;
  }

  @Override
  public Map<String, Object> asMap() {
    Map<String, Object> map = new LinkedHashMap<>();

    putIfNotNull("Document", getFile(), map);
    putIfNotNull("File Type", getFileType(), map);
    putIfNotNull("Bucket Name", getBucket(), map);

    return map;
  }

  /**
   * Protected so subclasses can add their own entries under the same rule: a value is skipped if
   * it is null or its toString is empty.
   */
  protected void putIfNotNull(String key, Object value, Map<String, Object> map) {
    if (value != null && !value.toString().isEmpty()) {
      map.put(key, value);
    }
  }
}
