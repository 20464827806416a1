/*
 * Turns the template's form values into what an annotate request needs. from reads the source
 * dropdown, the chosen source value, the per-feature check boxes and the crop ratio once, and the
 * package-private getters later build the image, image context and feature list from them. The
 * source field holds a Document for DOCUMENT and a trimmed string otherwise, so the image getters
 * branch on the source type before casting. asMap summarizes the configuration for request
 * diagnostics.
 */
package com.talsatra.connectedsystems.templates.googlevision.analyze;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templates.googlevision.Mappable;
import com.google.api.services.vision.v1.model.CropHintsParams;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.Image;
import com.google.api.services.vision.v1.model.ImageContext;
import com.google.api.services.vision.v1.model.ImageSource;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AnalyzeConfiguration implements Mappable<String, Object> {

    public enum ImageSourceType {
        URL, DOCUMENT, GCS
    }

    /**
     * A Document when imageSourceType is DOCUMENT, otherwise the trimmed URL or Cloud Storage URI
     * string.
     */
    private final Object imageSource;
    private final ImageSourceType imageSourceType;
    private final Double cropAspectRatio;
    private final List<Feature> features;
    private final boolean cropHints;

    private AnalyzeConfiguration(boolean cropHints, ImageSourceType imageSourceType, Object imageSource, Double cropAspectRatio, List<Feature> features) {
        this.cropHints = cropHints;
        this.imageSourceType = imageSourceType;
        this.imageSource = imageSource;
        this.cropAspectRatio = cropAspectRatio;
        this.features = features;
    }

    public static AnalyzeConfiguration from(SimpleConfiguration configuration) {
        String imageSourceTypeString = configuration.getValue("imageSourceDropdown");
        // Only a Boolean TRUE counts; a null or absent value leaves crop hints off.
        boolean cropHints = Boolean.TRUE.equals(configuration.getValue(AnalysisType.CROP_HINTS.getKey()));

        ImageSourceType imageSourceType;
        Object imageSource;
        // Any dropdown value other than talsatraDocument or url falls to GCS; a null dropdown
        // value makes the string switch throw NullPointerException.
        switch (imageSourceTypeString) {
            case "talsatraDocument":
                imageSourceType = ImageSourceType.DOCUMENT;
                imageSource = configuration.getValue("talsatraDocument");
                break;
            case "url":
                imageSourceType = ImageSourceType.URL;
                imageSource = configuration.getValue("url").toString().trim();
                break;
            default:
                imageSourceType = ImageSourceType.GCS;
                imageSource = configuration.getValue("googleCloudStorage").toString().trim();
                break;
        }

        // Features follow the enum's declaration order, not the order the boxes were ticked:
        // enabling LOGO_DETECTION and FACE_DETECTION yields FACE_DETECTION first. With none
        // enabled the list is empty.
        List<Feature> features = Arrays.stream(AnalysisType.values())
            .filter(analysisType -> Boolean.TRUE.equals(configuration.getValue(analysisType.getKey())))
            .map(analysisType -> new Feature().setType(analysisType.name()))
            .collect(Collectors.toList());

        // May be null; then neither crop hints params nor a Crop Aspect Ratio entry are produced.
        Double cropAspectRatio = configuration.getValue("cropAspectRatio");

        return new AnalyzeConfiguration(
            cropHints,
            imageSourceType,
            imageSource,
            cropAspectRatio,
            features);
    }

    @Override
    public Map<String, Object> asMap() {
        // "Talsatra Document" holds the raw source for every source type, including URL and GCS
        // strings.
        ImmutableMap.Builder<String, Object> map = ImmutableMap.<String, Object>builder()
            .put("Analysis Types", getFeatures())
            .put("Talsatra Document", imageSource);

        if (cropAspectRatio != null) {
            map.put("Crop Aspect Ratio", cropAspectRatio);
        }
        return map.build();
    }

    List<Feature> getFeatures() {
        return this.features;
    }

    ImageContext getImageContext() {
        ImageContext imageContext = new ImageContext();
        // The aspect ratio is sent only when crop hints is also enabled; otherwise the context is
        // left with no params set.
        if (this.cropHints && this.cropAspectRatio != null) {
            CropHintsParams cropHintsParams = new CropHintsParams();
            cropHintsParams.setAspectRatios(Collections.singletonList(this.cropAspectRatio.floatValue()));
            imageContext.setCropHintsParams(cropHintsParams);
        }

        return imageContext;
    }

    Image getImage() throws IOException {
        Image image = new Image();
        if (ImageSourceType.DOCUMENT.equals(imageSourceType)) {
            Document document = (Document) imageSource;
            // Reads the whole document into memory and sends it as base64 content;
            // try-with-resources closes the stream even if reading fails.
            try (InputStream inputStream = document.getInputStream()) {
                image.setContent(Base64.getEncoder().encodeToString(ByteStreams.toByteArray(inputStream)));
            }
            return image;
        }
        return getImageInternal();

    }

    Image getImageForDiagnostics(Localizer localizer) {
        Image image = new Image();
        if (ImageSourceType.DOCUMENT.equals(imageSourceType)) {
            Document document = (Document) imageSource;
            // Instead of the bytes, diagnostics show a localized text with the file name and the
            // expected base64 length, four characters per three bytes rounded up: a 1000-byte file
            // gives ceil(4000 / 3.0) = 1334.
            String content = localizer.getText("requestTab.base64", document.getFileName(), Math.ceil(document.getFileSize().intValue() * 4 / 3.0));
            image.setContent(content);
            return image;
        }
        return getImageInternal();
    }

    private Image getImageInternal() {
        Image image = new Image();
        // Anything not URL is treated as GCS here, because both callers return early for DOCUMENT.
        if (ImageSourceType.URL.equals(this.imageSourceType)) {
            ImageSource source = new ImageSource().setImageUri((String) imageSource);
            image.setSource(source);
        } else {
            ImageSource source = new ImageSource().setGcsImageUri((String) imageSource);
            image.setSource(source);
        }
        return image;
    }
}
