/*
 * Starts an asynchronous Google Vision document-text-detection job for one file in a Cloud Storage
 * bucket and waits for it to finish. invoke builds a one-file batch request from the
 * configuration's bucket and generated file name and submits it through a Vision client from the
 * factory. It then hands the returned operation to the poller until the operation reports done.
 * getRequestDetails uses the same request builder, so the input and output URIs it reports match
 * what invoke sends. The output folder name follows the same "-results/" pattern that
 * RetrieveDelegate lists.
 */
package com.talsatra.connectedsystems.templates.googlevision.ocr;

import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.googlevision.OCRDocumentConfiguration;
import com.talsatra.connectedsystems.templates.googlevision.OCRException;
import com.talsatra.connectedsystems.templates.googlevision.OperationErrorException;
import com.talsatra.connectedsystems.templates.googlevision.VisionFactory;
import com.talsatra.connectedsystems.templates.googlevision.poller.OCRResultPoller;
import com.talsatra.connectedsystems.templates.googlevision.poller.SteppedPoller;
import com.talsatra.google.shared.GSAConfiguration;
import com.talsatra.invocation.exceptions.InvocationException;
import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.model.AsyncAnnotateFileRequest;
import com.google.api.services.vision.v1.model.AsyncBatchAnnotateFilesRequest;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.GcsDestination;
import com.google.api.services.vision.v1.model.GcsSource;
import com.google.api.services.vision.v1.model.InputConfig;
import com.google.api.services.vision.v1.model.Operation;
import com.google.api.services.vision.v1.model.OutputConfig;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TextDetectionOCRDelegate implements OCRDelegate<Map<String, Object>> {

  private final OCRDocumentConfiguration ocrDocumentConfiguration;

  private static final String BUCKET_RESOURCE_URI_FORMAT = "gs://%s/%s";
  private static final String OUTPUT_BUCKET_RESOURCE_URI_FORMAT = "gs://%s/%s-results/";

  /**
   * This feature type is sent in the request and also shown in the request details.
   */
  private static final String DOCUMENT_TEXT_DETECTION_TYPE = "DOCUMENT_TEXT_DETECTION";

  private final OCRResultPoller poller;

  private final VisionFactory visionFactory;
  private final GSAConfiguration gsa;
  private final ProxyConfigurationData proxyConfigurationData;

  /**
   * Takes the poller and Vision factory from the caller, so tests can pass in substitutes.
   */
  @VisibleForTesting
  public TextDetectionOCRDelegate(
      OCRDocumentConfiguration ocrConfiguration,
      OCRResultPoller poller,
      VisionFactory visionFactory,
      GSAConfiguration gsaConfiguration,
      ProxyConfigurationData proxyConfigurationData) {

    this.ocrDocumentConfiguration = ocrConfiguration;
    this.poller = poller;
    this.visionFactory = visionFactory;
    this.gsa = gsaConfiguration;
    this.proxyConfigurationData = proxyConfigurationData;
  }

  /**
   * Builds its own poller around a new SteppedPoller, so the stepped sleep schedule starts from
   * its first step for each delegate.
   */
  public TextDetectionOCRDelegate(
      OCRDocumentConfiguration ocrDocumentConfiguration,
      GSAConfiguration gsa,
      ProxyConfigurationData proxyConfigurationData) {
    this.ocrDocumentConfiguration = ocrDocumentConfiguration;
    this.poller = new OCRResultPoller(new SteppedPoller());
    this.visionFactory = new VisionFactory();
    this.gsa = gsa;
    this.proxyConfigurationData = proxyConfigurationData;
  }

  /**
   * @return The response of the completed OCR operation
   * @throws InvocationException if the OCR request fails or the operation reports an error
   */
  @Override
  public Map<String, Object> invoke() throws InvocationException {
    try {
      Operation operation;

      Vision vision = visionFactory.getVision(gsa, proxyConfigurationData);

      AsyncBatchAnnotateFilesRequest content =
          getAsyncBatchAnnotateFilesRequest(ocrDocumentConfiguration);

      // execute only submits the job and returns a long-running operation, not the OCR result.
      operation = vision.files().asyncBatchAnnotate(content).execute();
      // poll blocks until the operation's done flag is true, sleeping between status fetches, and
      // returns the last fetched operation.
      operation = poller.poll(operation, vision);

      // A finished operation can carry an error instead of a response; that case becomes an
      // OCRException wrapping the operation.
      if (operation.getError() != null) {
        throw new OCRException(new OperationErrorException(operation));
      }

      return operation.getResponse();

    } catch (IOException | InterruptedException e) {
      // The sleep inside poll clears the interrupt flag when it throws, so the flag is set again
      // here for code further up the stack.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      // Both transport failures and interruption reach the caller as an OCRException.
      throw new OCRException(e);
    }
  }

  /**
   * Describes the request invoke would send without calling any service. The LinkedHashMap keeps
   * the keys in the order they are inserted.
   */
  public Map<String, Object> getRequestDetails() {
    AsyncAnnotateFileRequest request = getAsyncAnnotateFilesRequest(ocrDocumentConfiguration);

    Map<String, Object> requestMap = new LinkedHashMap<>();
    requestMap.put("2nd API", "Google Vision v1");
    requestMap.put(
        "2nd Method: OCR",
        "vision.files().asyncBatchAnnotate(asyncBatchAnnotateFilesRequest).execute()");
    requestMap.put("Input URI", request.getInputConfig().getGcsSource().getUri());
    requestMap.put("Mime Type", request.getInputConfig().getMimeType());
    requestMap.put("Output URI", request.getOutputConfig().getGcsDestination().getUri());
    requestMap.put("Features", DOCUMENT_TEXT_DETECTION_TYPE);

    return requestMap;
  }

  /**
   * The bucket comes from the parameter but the file name comes from the field; in both shown
   * calls the parameter is that same field.
   */
  private AsyncAnnotateFileRequest getAsyncAnnotateFilesRequest(
      OCRDocumentConfiguration configuration) {

    String sourceBucketUri =
        String.format(
            BUCKET_RESOURCE_URI_FORMAT, configuration.getBucket(), ocrDocumentConfiguration.getGeneratedFileName());

    String destBucketUri =
        String.format(
            OUTPUT_BUCKET_RESOURCE_URI_FORMAT,
            configuration.getBucket(), ocrDocumentConfiguration.getGeneratedFileName());

    GcsSource source = new GcsSource().setUri(sourceBucketUri);
    InputConfig inputConfig =
        new InputConfig().setGcsSource(source).setMimeType(configuration.getMimeType());

    GcsDestination destination = new GcsDestination()
        .setUri(destBucketUri);
    OutputConfig outputConfig = new OutputConfig()
        .setGcsDestination(destination);

    Feature feature = new Feature().setType(DOCUMENT_TEXT_DETECTION_TYPE);
    List<Feature> features = new ArrayList<>();
    features.add(feature);

    return new AsyncAnnotateFileRequest()
        .setInputConfig(inputConfig)
        .setFeatures(features)
        .setOutputConfig(outputConfig);
  }

  /**
   * asyncBatchAnnotate takes a list of requests, so the single file request is wrapped in an
   * immutable list of one.
   */
  private AsyncBatchAnnotateFilesRequest getAsyncBatchAnnotateFilesRequest(
      OCRDocumentConfiguration configuration) {
    List<AsyncAnnotateFileRequest> requests = ImmutableList.of(
          getAsyncAnnotateFilesRequest(configuration));
    return new AsyncBatchAnnotateFilesRequest().setRequests(requests);
  }
}
