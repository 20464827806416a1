/*
 * Performs the annotate call and describes it for diagnostics. execute builds one request from the
 * configured image, image context and features, and only then obtains the Vision client from the
 * supplier. Any IOException, including a failed document read, is wrapped in InvocationException.
 * getRequestDetails assembles an ordered map of the configuration, a diagnostics form of the
 * service account, the API and method names, the feature types, a non-empty image context and the
 * diagnostics image.
 */
package com.talsatra.connectedsystems.templates.googlevision.analyze;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templates.googlevision.VisionSupplier;
import com.talsatra.google.shared.GSAConfiguration;
import com.talsatra.google.shared.GSAConfigurationJsonWriter;
import com.talsatra.invocation.exceptions.InvocationException;
import com.talsatra.invocation.interfaces.RequestDetailsProvider;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.model.AnnotateImageRequest;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.Feature;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyzeExecutor implements RequestDetailsProvider {

    private final VisionSupplier visionSupplier;
    private final AnalyzeConfiguration configuration;
    private final GSAConfiguration gsa;
    private final Localizer designerLocalizer;

    private Logger logger = LoggerFactory.getLogger(AnalyzeExecutor.class);


    AnalyzeExecutor(VisionSupplier visionSupplier, AnalyzeConfiguration configuration, GSAConfiguration gsa, Localizer designerLocalizer) {
        this.visionSupplier = visionSupplier;
        this.configuration = configuration;
        this.gsa = gsa;
        this.designerLocalizer = designerLocalizer;
    }

    public BatchAnnotateImagesResponse execute() throws InvocationException {

        try {
            BatchAnnotateImagesRequest imagesRequest = new BatchAnnotateImagesRequest();
            AnnotateImageRequest annotateImageRequest = new AnnotateImageRequest()
                .setImageContext(configuration.getImageContext())
                .setImage(configuration.getImage())
                .setFeatures(configuration.getFeatures());
            // Exactly one image per batch, which is why AnalyzeSuccessMapper inspects only
            // responses/0.
            imagesRequest.setRequests(Collections.singletonList(annotateImageRequest));

            // The supplier runs after the image is read, so a document read failure skips the
            // credential and client setup.
            Vision vision = visionSupplier.get();

            return vision.images().annotate(imagesRequest).execute();
        } catch (IOException e) {
            throw new InvocationException(e);
        }
    }

    public Map<String, Object> getRequestDetails() {
        // LinkedHashMap keeps entries in insertion order for display.
        Map<String, Object> requestMap = new LinkedHashMap<>();
        requestMap.put("Configurations", configuration.asMap());
        try {
            requestMap.put("Google Service Account", new GSAConfigurationJsonWriter().writeToJsonForDiagnostics(gsa));
        } catch (IOException e) {
            // A failure to serialize the service account is logged and that entry is left out, so
            // the other details are still returned.
            logger.error("Error putting GSA in request map", e);
        }
        requestMap.put("API", "Google Vision v1");
        requestMap.put("Method", "vision.images().annotate(imagesRequest).execute()");
        requestMap.put("Features", configuration.getFeatures().stream().map(Feature::getType).collect(Collectors.toList()));

        ObjectMapper objectMapper = new ObjectMapper();
        TypeReference<Map<String, Object>> typeReference = new TypeReference<Map<String, Object>>() { };

        Map<String, Object> imageContext = objectMapper.convertValue(configuration.getImageContext(), typeReference);
        if (!imageContext.isEmpty()) {
            requestMap.put("Image Context", imageContext);
        }
        // Uses the diagnostics image so document bytes are replaced by a localized size summary
        // instead of being read.
        requestMap.put("Image", objectMapper.convertValue(configuration.getImageForDiagnostics(designerLocalizer), typeReference));
        return requestMap;
    }
}
