/*
 * Checks that AnalyzeConfiguration.from builds the Vision request parts from a form configuration:
 * the image from one of three sources, the features in a fixed order, and an image context with
 * crop hints. It also checks the diagnostics copy of an inline image. Finally it checks how
 * AnalyzeSuccessMapper turns a batch response into a map or into an error.
 */
package com.talsatra.connectedsystems.templates.googlevision.analyze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templates.googlevision.GoogleVisionLocalizer;
import com.talsatra.invocation.exceptions.InvocationResponseException;
import com.google.api.services.vision.v1.model.AnnotateImageResponse;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.Status;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnalyzeConfigurationTest {
  @Test
  void urlSourceIsTrimmedAndFeaturesFollowTheAnalysisOrder() throws Exception {
    // The url source gives the image URI with surrounding spaces trimmed. FACE_DETECTION comes
    // before WEB_DETECTION even though web detection was set first, and unchecked boxes add no
    // feature.
    AnalyzeConfiguration configuration = AnalyzeConfiguration.from(new SimpleConfiguration()
        .setValue("imageSourceDropdown", "url").setValue("url", " https://example.org/a.png ")
        .setValue("webDetection", true).setValue("faceDetection", true).setValue("labelDetection", false)
        .setValue("cropAspectRatio", 1.5));
    assertEquals("https://example.org/a.png", configuration.getImage().getSource().getImageUri());
    assertEquals(List.of("FACE_DETECTION", "WEB_DETECTION"),
        configuration.getFeatures().stream().map(Feature::getType).collect(Collectors.toList()));
    // Without cropHints the aspect ratio is not sent, yet asMap still lists it under Crop Aspect
    // Ratio.
    assertNull(configuration.getImageContext().getCropHintsParams());
    assertEquals(1.5, configuration.asMap().get("Crop Aspect Ratio"));
  }

  @Test
  void cropHintsSendTheAspectRatioAndOtherSourcesAreCloudStorage() throws Exception {
    AnalyzeConfiguration configuration = AnalyzeConfiguration.from(new SimpleConfiguration()
        .setValue("imageSourceDropdown", "googleCloudStorage").setValue("googleCloudStorage", "gs://b/a.png ")
        .setValue("cropHints", true).setValue("cropAspectRatio", 2.0));
    // The googleCloudStorage source puts the trimmed path into the GCS URI, and the ratio 2.0 is
    // sent as a one-element float list.
    assertEquals("gs://b/a.png", configuration.getImage().getSource().getGcsImageUri());
    assertEquals(List.of(2.0f), configuration.getImageContext().getCropHintsParams().getAspectRatios());
    // An empty configuration has no image source and fails with NullPointerException.
    assertThrows(NullPointerException.class, () -> AnalyzeConfiguration.from(new SimpleConfiguration()));
  }

  @Test
  void documentIsSentInlineAndDescribedWithoutItsBytes(@TempDir Path dir) throws Exception {
    Path png = Files.write(dir.resolve("a.png"), new byte[300]);
    // A one-element array, so the anonymous stream can set a flag that the test reads afterwards.
    boolean[] closed = {false};
    // Wraps the document's stream to record whether from closes it after reading.
    Document document = new Document(png) {
      @Override
      public InputStream getInputStream() throws IOException {
        return new FilterInputStream(super.getInputStream()) {
          @Override
          public void close() throws IOException {
            closed[0] = true;
            super.close();
          }
        };
      }
    };
    AnalyzeConfiguration configuration = AnalyzeConfiguration.from(new SimpleConfiguration()
        .setValue("imageSourceDropdown", "talsatraDocument").setValue("talsatraDocument", document));
    // 300 zero bytes become 400 Base64 characters, since every 3 bytes encode as 4 characters.
    assertEquals(400, configuration.getImage().getContent().length());
    assertTrue(closed[0]);
    // The diagnostics copy replaces the content with a localized note naming the file and the
    // encoded length.
    assertEquals("[base64 content of a.png, 400 characters]", configuration
        .getImageForDiagnostics(GoogleVisionLocalizer.createInstance(Locale.US)).getContent());
  }

  @Test
  void successMapperReturnsTheResponseOrRaisesItsError() throws Exception {
    BatchAnnotateImagesResponse ok = new BatchAnnotateImagesResponse()
        .setResponses(List.of(new AnnotateImageResponse()));
    // A response without errors becomes a plain map, and an empty annotation becomes an empty map.
    assertEquals(Map.of("responses", List.of(Map.of())), new AnalyzeSuccessMapper().map(ok));

    BatchAnnotateImagesResponse failed = new BatchAnnotateImagesResponse().setResponses(List.of(
        new AnnotateImageResponse().setError(new Status().setCode(7).setMessage("Denied"))));
    // A response with an error is thrown as InvocationResponseException, whose cause carries the
    // error's code and message.
    InvocationResponseException e = assertThrows(InvocationResponseException.class,
        () -> new AnalyzeSuccessMapper().map(failed));
    AnalyzeResponseException cause = (AnalyzeResponseException) e.getCause();
    assertEquals(7, cause.getErrorCode());
    // startsWith allows the mapped message to carry more text after the response's own message.
    assertTrue(cause.getErrorMessage().startsWith("Denied"));
  }
}
