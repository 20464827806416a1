/*
 * Lists the Vision feature types the analyze template can request; each constant carries the
 * configuration key whose boolean value turns it on, and the constant's name is sent as the
 * feature type.
 */
package com.talsatra.connectedsystems.templates.googlevision.analyze;

/**
 * Enum of the different Analysis Types
*/
public enum AnalysisType {
    FACE_DETECTION("faceDetection"),
    LANDMARK_DETECTION("landmarkDetection"),
    LOGO_DETECTION("logoDetection"),
    LABEL_DETECTION("labelDetection"),
    TEXT_DETECTION("textDetection"),
    DOCUMENT_TEXT_DETECTION("documentTextDetection"),
    SAFE_SEARCH_DETECTION("safeSearchDetection"),
    IMAGE_PROPERTIES("imageProperties"),
    CROP_HINTS("cropHints"),
    WEB_DETECTION("webDetection");

    private final String key;

    AnalysisType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
