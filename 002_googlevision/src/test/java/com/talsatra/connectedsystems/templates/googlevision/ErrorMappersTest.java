/*
 * Checks which user-facing error ExceptionErrorMapper and AnalyzeErrorMapper choose for each kind
 * of failure, comparing the title, message or detail in US English. Exceptions are built directly,
 * including Google JSON errors from googleError, so no network is involved. ExceptionErrorMapper
 * results are read through the execution error. AnalyzeErrorMapper results are read through the
 * execution or the designer error, depending on the failure.
 */
package com.talsatra.connectedsystems.templates.googlevision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.googlevision.analyze.AnalyzeErrorMapper;
import com.talsatra.connectedsystems.templates.googlevision.analyze.AnalyzeResponseException;
import com.talsatra.connectedsystems.templates.googlevision.retrieveresults.RetrieveResultsException;
import com.talsatra.connectedsystems.templates.googlevision.upload.UploadException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponseException;
import com.google.cloud.storage.StorageException;
import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.http.HttpHost;
import org.apache.http.conn.HttpHostConnectException;
import org.junit.jupiter.api.Test;

class ErrorMappersTest {
  /**
   * The same localizer is passed for both mapper arguments. Texts come out for Locale.US, which
   * the expected strings rely on.
   */
  private final Localizer localizer = GoogleVisionLocalizer.createInstance(Locale.US);
  private final ExceptionErrorMapper exceptionMapper = new ExceptionErrorMapper(localizer, localizer);
  private final AnalyzeErrorMapper analyzeMapper = new AnalyzeErrorMapper(
      new ExecutionContext(Locale.US, Locale.US, null), GoogleVisionLocalizer::createInstance);

  /**
   * Builds a GoogleJsonResponseException with the given HTTP code and status text. With details
   * set, the error body holds one entry whose reason is forbidden; without them there is no error
   * body.
   */
  private static GoogleJsonResponseException googleError(int code, String status, boolean details) {
    GoogleJsonError error = null;
    if (details) {
      GoogleJsonError.ErrorInfo info = new GoogleJsonError.ErrorInfo();
      info.setReason("forbidden");
      error = new GoogleJsonError();
      error.setErrors(List.of(info));
    }
    return new GoogleJsonResponseException(new HttpResponseException.Builder(code, status, new HttpHeaders()), error);
  }

  private IntegrationError mapped(Exception e) {
    return exceptionMapper.mapException(e).getExecutionError();
  }

  @Test
  void exceptionErrorMapperPicksTheErrorOfEachFailure() {
    // The message carries the cause's toString, class name included.
    assertEquals("The OCR request failed: java.io.IOException: busy",
        mapped(new OCRException(new IOException("busy"))).getMessage());
    assertEquals("Upload Failed", mapped(new UploadException(new IOException("x"))).getTitle());
    // An HTTP 400 inside an IOException is read as a rejected client email. Any other IOException
    // falls back to the generic Error title below.
    assertEquals("Invalid Client Email", mapped(new IOException(
        new HttpResponseException.Builder(400, "Bad Request", new HttpHeaders()).build())).getTitle());
    // A bad key spec, a JSON parse failure and an IllegalArgumentException all lead to the same
    // private key title.
    assertEquals("Invalid Private Key", mapped(new IOException(new InvalidKeySpecException())).getTitle());
    assertEquals("Invalid Private Key", mapped(new JsonParseException(null, "bad")).getTitle());
    assertEquals("Invalid Private Key", mapped(new IllegalArgumentException()).getTitle());
    assertEquals("Proxy Configuration Error", mapped(new UnknownHostException("nowhere")).getTitle());
    assertEquals("Error", mapped(new IOException("other")).getTitle());
    // The StorageException code picks the result: 404 gives the bucket title, 403 puts its message
    // in the detail, and 407 gives the proxy authentication title. Code 0 is classified by its
    // cause, here an unknown host, and other codes such as 500 get a generic message.
    assertEquals("Bucket Not Found", mapped(new StorageException(404, "missing")).getTitle());
    assertEquals("Cause: denied", mapped(new StorageException(403, "denied")).getDetail());
    assertEquals("Proxy Authentication Error", mapped(new StorageException(407, "proxy")).getTitle());
    assertEquals("Proxy Configuration Error",
        mapped(new StorageException(0, "down", new UnknownHostException("h"))).getTitle());
    assertEquals("An error occurred: down", mapped(new StorageException(500, "down")).getMessage());
    assertEquals("Invalid File", mapped(new InvalidFileTypeException()).getTitle());
    assertEquals("OCR Result Error", mapped(new OCRResultParseException()).getTitle());
  }

  @Test
  void googleJsonErrorsCarryStatusAndDetailsOnlyWhenGiven() {
    IntegrationError withDetails = mapped(googleError(403, "Forbidden", true));
    assertEquals("Google answered with status 403: Forbidden", withDetails.getMessage());
    // The detail is the error body as indented JSON, so the reason appears with spaces around the
    // colon.
    assertEquals(true, withDetails.getDetail().contains("\"reason\" : \"forbidden\""));
    // Without an error body the detail is null.
    assertNull(mapped(googleError(500, "Internal", false)).getDetail());
  }

  @Test
  void retrieveResultsErrorTakesItsTitleFromTheResultFile() throws Exception {
    RetrieveResultsException e = new RetrieveResultsException(
        new ObjectMapper().readTree("{\"error\":{\"message\":\"Quota exceeded\"}}"));
    assertEquals("Quota exceeded", mapped(e).getTitle());
    assertEquals("{\"error\":{\"message\":\"Quota exceeded\"}}", mapped(e).getMessage());
  }

  @Test
  void analyzeErrorMapperPicksTheErrorOfEachFailure() {
    // Google JSON errors become execution errors. 407 gets the proxy title, and other codes get a
    // message with the status and its text.
    assertEquals("Proxy Authentication Error",
        analyzeMapper.mapException(googleError(407, "Proxy", false)).getExecutionError().getTitle());
    assertEquals("Google answered with status 400: Bad Request",
        analyzeMapper.mapException(googleError(400, "Bad Request", false)).getExecutionError().getMessage());
    // Connection failures become designer errors, and an HttpHostConnectException is treated like
    // an unknown host.
    assertEquals("Unknown Host", analyzeMapper.mapException(new UnknownHostException()).getDesignerError().getTitle());
    assertEquals("Unknown Host", analyzeMapper.mapException(
        new HttpHostConnectException(new IOException(), new HttpHost("h"))).getDesignerError().getTitle());
    assertEquals("Connection Timed Out",
        analyzeMapper.mapException(new SocketTimeoutException()).getDesignerError().getTitle());
    assertEquals("No Route to Host",
        analyzeMapper.mapException(new NoRouteToHostException()).getDesignerError().getTitle());
    assertEquals("Invalid Response",
        analyzeMapper.mapException(new JsonParseException(null, "x")).getDesignerError().getTitle());
    // An error map from the analysis response puts its message into the message and its code into
    // the detail.
    IntegrationError response = analyzeMapper.mapException(new AnalyzeResponseException(
        Map.of("code", 3, "message", "Bad image data."))).getExecutionError();
    assertEquals("Google could not analyze the image: Bad image data.", response.getMessage());
    assertEquals("Error code: 3", response.getDetail());
    assertEquals("An error occurred: boom",
        analyzeMapper.mapException(new IllegalStateException("boom")).getExecutionError().getMessage());
  }
}
