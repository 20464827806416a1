/*
 * Supplies response details for an annotate call; both the success and the failure variants return
 * a new empty HashMap, so they add no response fields.
 */
package com.talsatra.connectedsystems.templates.googlevision.analyze;

import com.talsatra.invocation.interfaces.ResponseDetailsProvider;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;

import java.util.HashMap;
import java.util.Map;

public class AnalyzeResponseDetailsProvider implements ResponseDetailsProvider<BatchAnnotateImagesResponse> {
    @Override
    public Map<String, Object> getResponseDetails(BatchAnnotateImagesResponse batchAnnotateImagesResponse) {
        return new HashMap<>();
    }

    @Override
    public Map<String, Object> getResponseDetails(BatchAnnotateImagesResponse batchAnnotateImagesResponse, Exception e) {
        return new HashMap<>();
    }
}
