/*
 * Mirrors the JSON body of the asynchronous document-parsing call, and is serialized field by
 * field by KeyValuePairOCRDelegate.convertToJson, so field names become JSON keys. It always holds
 * exactly one request, with the DOCUMENT_PARSING feature, a GCS input with its MIME type, the
 * key-value hints and a GCS output location.
 */
package com.talsatra.connectedsystems.templates.googlevision.ocr;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RequestList {
    /**
     * The field name "requests" is the top-level JSON key; renaming any field here changes the
     * request body.
     */
    List<Request> requests;

    public RequestList(String mimeType, String inputUri, Map<String, List<String>> keyHints, String outputUri) {
        // singletonList makes the list hold exactly one request and prevents adding more.
        requests = Collections.singletonList(new Request(mimeType, inputUri,
                keyHints, outputUri));
    }

    public static class Request {

        InputConfig inputConfig;
        List<Map<String, String>> features = new ArrayList<>();
        ImageContext imageContext;
        OutputConfig outputConfig;

        public Request(String mimeType, String inputUri, Map<String, List<String>> keyHints, String outputUri) {
            inputConfig = new InputConfig(inputUri, mimeType);
            // Produces the features array [{"type": "DOCUMENT_PARSING"}].
            features.add(ImmutableMap.of("type", "DOCUMENT_PARSING"));
            imageContext = new ImageContext(keyHints);
            outputConfig = new OutputConfig(outputUri);
        }

        public static class GcsBucketUri {
            public GcsBucketUri(String uri) {
                this.uri = uri;
            }

            /**
             * Serialized as {"uri": ...}; it is shared by gcsSource and gcsDestination.
             */
            public String uri;
        }

        public static class InputConfig {

            InputConfig(String uri, String mimeType) {
                gcsSource = new GcsBucketUri(uri);
                this.mimeType = mimeType;
            }

            String mimeType;
            GcsBucketUri gcsSource;
        }

        public static class ImageContext {
            DocumentParsingParams documentParsingParams;

            public ImageContext(Map<String, List<String>> keyHints) {
                this.documentParsingParams = new DocumentParsingParams(keyHints);
            }

            public static class DocumentParsingParams {

                public DocumentParsingParams(Map<String, List<String>> keyHints) {
                    this.keyValuePairDetectionOptions = new KeyValuePairDetectionOptions(keyHints);
                }

                /**
                 * Always true, because no constructor sets it.
                 */
                boolean disableOrientationDetection = true;

                public static class KeyValuePairDetectionOptions {
                    List<Map<String, Object>> keyValuePairHints = new ArrayList<>();

                    public KeyValuePairDetectionOptions(Map<String, List<String>> keyHints) {
                        // Each hint entry becomes {"key": k, "valueTypes": list}, in the map's
                        // iteration order; ImmutableMap.of rejects null keys or values, and a null
                        // map throws.
                        keyHints.entrySet().forEach(k -> keyValuePairHints.add(ImmutableMap.of("key", k.getKey(), "valueTypes", k.getValue())));
                    }
                }

                KeyValuePairDetectionOptions keyValuePairDetectionOptions;
            }
        }

        public static class OutputConfig {
            GcsBucketUri gcsDestination;
            /**
             * Fixed at 2, because no constructor or setter changes it.
             */
            int batchSize = 2;

            OutputConfig(String uri) {
                this.gcsDestination = new GcsBucketUri(uri);
            }
        }


    }

}
