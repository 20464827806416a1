/*
 * Converts the batch response to a generic map through a Jackson tree. First it checks the first
 * per-image response for an error object. If one exists, the error is thrown as an
 * AnalyzeResponseException wrapped in InvocationResponseException.
 */
package com.talsatra.connectedsystems.templates.googlevision.analyze;

import com.talsatra.invocation.exceptions.InvocationResponseException;
import com.talsatra.invocation.interfaces.SuccessMapper;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;

import java.util.Map;

/**
 * Our success mapper, responsible for unwrapping the response
 * and throwing an error if we receive an error response
 */
public class AnalyzeSuccessMapper implements SuccessMapper<BatchAnnotateImagesResponse> {

    @Override
    public Map<String, Object> map(BatchAnnotateImagesResponse result) throws InvocationResponseException {
        ObjectMapper objectMapper = new ObjectMapper();
        JsonNode node = objectMapper.valueToTree(result);
        // Only index 0 is checked, matching the single-image batch built by AnalyzeExecutor; at
        // yields a missing node when responses or the error field is absent.
        JsonNode error = node.at("/responses/0/error");
        if (error.isMissingNode()) {
            return objectMapper.convertValue(node, new TypeReference<Map<String, Object>>(){});
        }
        Map<String, Object> errorMap = objectMapper.convertValue(error, new TypeReference<Map<String, Object>>(){});
        throw new InvocationResponseException(new AnalyzeResponseException(errorMap));
    }

}
