/*
 * Holds the shared configuration keys, MIME and file-type strings, the allowed key-hint types and
 * the OAuth scopes requested for Vision credentials; the private constructor prevents
 * instantiation.
 */
package com.talsatra.connectedsystems.templates.googlevision;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Static Class for constants
 */
public final class GoogleVisionConstants {
  public static final String KVP_ONLY_KEY = "keyValuePairsOnly";
  public static final String KEYHINTS_KEY = "keyHints";
  public static final String DOCUMENT = "document";
  public static final String BUCKET = "bucket";
  public static final String PDF_MIME = "application/pdf";
  public static final String FILE_TYPE = "fileType";
  public static final String PDF_TYPE = "PDF";
  public static final String TIFF_TYPE = "TIFF";
  /**
   * ImmutableList makes these lists read-only, so calling add or remove on them throws
   * UnsupportedOperationException.
   */
  public static final List<String> KEY_HINT_TYPES = ImmutableList.of("INVOICE", "ADDRESS", "LOCATION", "ORGANIZATION", "PERSON", "PHONE_NUMBER", "ID", "NUMBER", "EMAIL", "PRICE", "TERMS", "DATE", "NAME");
  /**
   * Used by the connection tester for both the token credentials and the annotate credentials.
   */
  public static final List<String> VISION_SCOPES = ImmutableList.of("https://www.googleapis.com/auth/cloud-platform", "https://www.googleapis.com/auth/cloud-vision");

  private GoogleVisionConstants() {
  }
}
