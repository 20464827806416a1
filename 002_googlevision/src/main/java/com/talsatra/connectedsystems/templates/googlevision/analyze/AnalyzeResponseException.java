/*
 * Wraps an annotate error object so AnalyzeErrorMapper can read its code and message.
 */
package com.talsatra.connectedsystems.templates.googlevision.analyze;

import java.util.Map;

/**
 * Carries the error object of an annotate response as a map.
 */
public class AnalyzeResponseException extends Exception {
    private final Map<String, Object> errorMap;
    private static final String MESSAGE_KEY ="message";
    private static final String CODE_KEY = "code";

    public AnalyzeResponseException(Map<String,Object> errorMap) {
        this.errorMap = errorMap;
    }

    public int getErrorCode() {
        // A missing code gives -1; a present code is cast directly to int, so it must be an
        // Integer.
        return (int) errorMap.getOrDefault(CODE_KEY, -1);
    }

    public String getErrorMessage() {
        // A missing message gives an empty string.
        return (String) errorMap.getOrDefault(MESSAGE_KEY, "");
    }
}
