package com.talsatra.connectedsystems.templates.googlevision.ocr;

import com.talsatra.bootstrap.http.InternalHttpClientBase;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.googlevision.DocumentUnderstandingConfiguration;
import com.talsatra.connectedsystems.templates.googlevision.GoogleVisionConstants;
import com.talsatra.connectedsystems.templates.googlevision.KVPHintsBuilder;
import com.talsatra.connectedsystems.templates.googlevision.OCRException;
import com.talsatra.connectedsystems.templates.googlevision.OperationErrorException;
import com.talsatra.connectedsystems.templates.googlevision.VisionFactory;
import com.talsatra.connectedsystems.templates.googlevision.poller.OCRResultPoller;
import com.talsatra.connectedsystems.templates.googlevision.poller.SteppedPoller;
import com.talsatra.google.shared.CredentialFactory;
import com.talsatra.google.shared.GSAConfiguration;
import com.talsatra.invocation.exceptions.InvocationException;
import com.talsatra.proxy.ProxyDataConverter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.model.Operation;
import com.google.auth.oauth2.OAuth2Credentials;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Function;

import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the request to the Google Vision API, polls for the result and returns it.
 */
public class KeyValuePairOCRDelegate implements OCRDelegate<IntegrationResponse.Builder> {
  private static final String BUCKET_RESOURCE_URI_FORMAT = "gs://%s/%s";
  private static final String OUTPUT_BUCKET_RESOURCE_URI_FORMAT = "gs://%s/%s-results/";

  /**
   * Repeatedly checks the named operation until the poller returns it; the production instance
   * wraps a SteppedPoller.
   */
  private final OCRResultPoller poller;
  private final DocumentUnderstandingConfiguration ocrDocumentConfiguration;
  private final ProxyConfigurationData proxyConfigurationData;
  /**
   * Called once per invoke, so each invocation gets and closes its own HTTP client.
   */
  private final Function<ProxyConfigurationData, ? extends InternalHttpClientBase> httpClientFactory;
  private final VisionFactory visionFactory;
  private final CredentialFactory credentialFactory;
  private final GSAConfiguration gsa;
  /**
   * Used only by getRequestDetails to record failures while it assembles the request description.
   */
  private Logger logger = LoggerFactory.getLogger(KeyValuePairOCRDelegate.class);

  /**
   * Constructs a KeyValuePairOCRDelegate for testing. This constructor is not meant to be used
   * externally by the plugin.
   *
   * @param poller                     Poller to query
   * @param gsa                        GSA-based config
   * @param ocrDocumentConfiguration   Document to OCR config
   * @param proxyConfigurationData     The proxy configurations
   * @param httpClientFactory          Function to convert a proxyConfigurationData into an HTTP
   *                                   client
   * @param visionFactory              Creates a Google Cloud Vision client
   * @param credentialFactory          To log in to Google Cloud
   */
  @VisibleForTesting
  public KeyValuePairOCRDelegate(OCRResultPoller poller,
                                 GSAConfiguration gsa,
                                 DocumentUnderstandingConfiguration ocrDocumentConfiguration,
                                 ProxyConfigurationData proxyConfigurationData,
                                 Function<ProxyConfigurationData,
                                     ? extends InternalHttpClientBase> httpClientFactory,
                                 VisionFactory visionFactory,
                                 CredentialFactory credentialFactory) {
    this.poller = poller;
    this.gsa = gsa;
    this.ocrDocumentConfiguration = ocrDocumentConfiguration;
    this.proxyConfigurationData = proxyConfigurationData;
    this.httpClientFactory = httpClientFactory;
    this.visionFactory = visionFactory;
    this.credentialFactory = credentialFactory;
  }

  /**
   * Constructs a KeyValuePairOCRDelegate. Meant to be used by the CS framework.
   *
   * @param ocrDocumentConfiguration   The OCR configuration
   * @param gsa                        The Google Service Account
   * @param proxyConfigurationData     The proxy configurations
   */
  public KeyValuePairOCRDelegate(DocumentUnderstandingConfiguration ocrDocumentConfiguration, GSAConfiguration gsa,
                                 ProxyConfigurationData proxyConfigurationData) {
    this.gsa = gsa;
    this.ocrDocumentConfiguration = ocrDocumentConfiguration;
    this.proxyConfigurationData = proxyConfigurationData;
    // Converts the framework proxy data into the form InternalHttpClientBase accepts.
    this.httpClientFactory = p -> new InternalHttpClientBase(ProxyDataConverter.convert(p));
    this.visionFactory = new VisionFactory();
    this.credentialFactory = new CredentialFactory();
    this.poller = new OCRResultPoller(new SteppedPoller());
  }

  /**
   * Makes the OCR request and waits for the response.  Returns the results of the OCR request.
   *
   * @return Results of the OCR request.
   */
  @Override
  public IntegrationResponse.Builder invoke() throws InvocationException {
    // try-with-resources closes the client whether the call succeeds or throws.
    try (InternalHttpClientBase httpClient = httpClientFactory.apply(proxyConfigurationData)) {
      HttpRequestBase request = buildPost();
      HttpResponse response = httpClient.execute(request);

      StatusLine status = response.getStatusLine();
      // Only status 200 is accepted; any other code, including other 2xx codes, becomes an
      // IOException that the catch below rewraps as an OCRException.
      if (status.getStatusCode() != 200) {
        throw new IOException(status.getStatusCode() + ": " + status.getReasonPhrase());
      }

      ObjectMapper mapper = new ObjectMapper();
      // Only the "/name" field of the reply is used; if it is absent, textValue returns null and
      // the operation is polled with a null name.
      JsonNode rootNode = mapper.readTree(response.getEntity().getContent());
      Operation operation = new Operation().setName(rootNode.at("/name").textValue());

      // Credentials are fetched again here, separately from those used in buildPost, to authorize
      // the polling client.
      OAuth2Credentials credentials = credentialFactory.getScopedCredentials(gsa, proxyConfigurationData,
          GoogleVisionConstants.VISION_SCOPES);

      Vision vision = visionFactory.getVisionAlpha(credentials, proxyConfigurationData);
      // Blocks until the poller returns an operation; an interrupt while waiting surfaces as
      // InterruptedException.
      operation = poller.poll(operation, vision);

      // A returned operation can carry an error instead of a response, and that error is raised as
      // an OCRException rather than returned as a success.
      if (operation.getError() != null) {
        throw new OCRException(new OperationErrorException(operation));
      }
      // The raw operation response is exposed under the single key "result".
      return IntegrationResponse.forSuccess(ImmutableMap.of("result",operation.getResponse()));
    } catch (IOException | InterruptedException e) {
      if (e instanceof InterruptedException) {
        // Restores the interrupt flag so callers can still see the interruption after it is
        // wrapped.
        Thread.currentThread().interrupt();
      }
      throw new OCRException(e);
    }
  }

  /**
   * Build the request object used to call Google's vision API.
   *
   * @return The request object to the vision API.
   */
  private HttpPost buildPost()
      throws IOException {
    // refreshAccessToken runs on every build, so each call needs network access to the token
    // endpoint.
    OAuth2Credentials credentials = credentialFactory
        .getScopedCredentials(gsa, proxyConfigurationData, GoogleVisionConstants.VISION_SCOPES);

    // Locale.US pins the bundle lookup so the URL does not depend on the JVM's default locale.
    ResourceBundle properties = ResourceBundle.getBundle("com.talsatra.connectedsystems.templates.googlevision.properties", Locale.US);
    String documentUnderstandingUrl = properties.getString("documentUnderstandingAsyncBatchAnnotateUrl");

    HttpPost httpPost = new HttpPost(documentUnderstandingUrl);
    httpPost.setHeader("Authorization",
        "Bearer " + credentials.refreshAccessToken().getTokenValue());
    httpPost.setHeader("Content-Type", "application/json");

    String sourceBucketUri = String.format(BUCKET_RESOURCE_URI_FORMAT,
        ocrDocumentConfiguration.getBucket(), ocrDocumentConfiguration.getGeneratedFileName());
    String destBucketUri = String.format(OUTPUT_BUCKET_RESOURCE_URI_FORMAT, ocrDocumentConfiguration.getBucket(),
        ocrDocumentConfiguration.getGeneratedFileName());

    Map<String, String> keyHints = ocrDocumentConfiguration.getKvpHints();
    // Turns the configured String-to-String hints into a String-to-list map, which is the shape
    // KeyValuePairDetectionOptions iterates over.
    Map<String, List<String>> transposedKeyHints = new KVPHintsBuilder().transpose(keyHints);

    RequestList request = new RequestList(ocrDocumentConfiguration.getMimeType(), sourceBucketUri, transposedKeyHints, destBucketUri);
    String entity = convertToJson(request);
    // The body is encoded explicitly as UTF-8 instead of StringEntity's default charset.
    httpPost.setEntity(new StringEntity(entity, StandardCharsets.UTF_8));

    return httpPost;
  }

  /**
   * Rebuilds the exact POST that invoke sends and describes it as an ordered map; if building
   * fails, only the API label entry is returned.
   */
  public Map<String, Object> getRequestDetails() {
    Map<String, Object> requestMap = new LinkedHashMap<>();
    // LinkedHashMap keeps the entries in the order they are added, with the label first.
    requestMap.put("2nd API", "Google Vision Document Understanding Alpha");

    HttpPost httpRequest;
    try {
      httpRequest = buildPost();
    } catch (IOException e) {
      logger.error(e.getMessage());
      return requestMap;
    }

    RequestLine requestLine = httpRequest.getRequestLine();
    try {
      // Stores the URI percent-decoded so it is readable; a decoding failure only drops this
      // entry.
      requestMap.put("URI", URLDecoder.decode(requestLine.getUri(), StandardCharsets.UTF_8.toString()));
    } catch (UnsupportedEncodingException e) {  // Required by URLDecoder.decode
      logger.error(e.getMessage());
    }
    requestMap.put("Method", requestLine.getMethod());
    requestMap.put("Protocol", requestLine.getProtocolVersion().toString());
    // Copies every header by name, including the real bearer token, which the next put then
    // overwrites.
    Arrays.stream(httpRequest.getAllHeaders()).forEach(h -> requestMap.put(h.getName(), h.getValue()));
    // Ensure the Authorization header value is protected
    requestMap.put("Authorization", "****");
    try {
      // The body is the pretty-printed JSON produced by convertToJson.
      requestMap.put("Body", EntityUtils.toString(httpRequest.getEntity()));
    } catch (IOException e) {  // Required by EntityUtils.toString
      logger.error(e.getMessage());
    }
    return requestMap;
  }

  private String convertToJson(Object o) throws JsonProcessingException {
    ObjectMapper objectMapper = new ObjectMapper();
    // ANY field visibility lets Jackson serialize RequestList's package-private fields, which have
    // no getters.
    objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    ObjectWriter objectWriter = objectMapper.writerWithDefaultPrettyPrinter();
    return objectWriter.writeValueAsString(o);
  }

}
