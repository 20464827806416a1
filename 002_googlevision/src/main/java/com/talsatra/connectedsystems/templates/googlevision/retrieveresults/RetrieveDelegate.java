/*
 * Collects the OCR output that the Vision job wrote to Cloud Storage. invoke lists the objects
 * directly under "<generated file name>-results/" in the configured bucket and reads each one as
 * UTF-8 JSON. Each file goes to the injected parser, which decides what is extracted, such as
 * plain text or key-value maps. Values from all files are joined in listing order under the single
 * key "Text". getRequestDetails reports the same bucket and prefix without contacting storage.
 */
package com.talsatra.connectedsystems.templates.googlevision.retrieveresults;

import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.googlevision.OCRDocumentConfiguration;
import com.talsatra.connectedsystems.templates.googlevision.OCRResultParseException;
import com.talsatra.connectedsystems.templates.googlevision.StorageFactory;
import com.talsatra.google.shared.GSAConfiguration;
import com.talsatra.invocation.exceptions.InvocationException;
import com.talsatra.invocation.interfaces.InvokerDelegate;
import com.talsatra.invocation.interfaces.RequestDetailsProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.gax.paging.Page;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Storage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RetrieveDelegate
    implements InvokerDelegate<Map<String, Object>>, RequestDetailsProvider {

  /**
   * This must match the output folder named when the OCR job was submitted: "a.pdf" gives
   * "a.pdf-results/".
   */
  private static final String OUTPUT_BUCKET_RESOURCE_FORMAT = "%s-results/";

  private final StorageFactory storageFactory;
  private final OCRDocumentConfiguration uploadDocumentConfiguration;

  private final OCRResultParser ocrResultParser;
  private final GSAConfiguration gsa;
  private final ProxyConfigurationData proxyConfigurationData;

  public RetrieveDelegate(
      StorageFactory storageFactory,
      OCRDocumentConfiguration uploadDocumentConfiguration,
      OCRResultParser ocrResultParser,
      GSAConfiguration gsa,
      ProxyConfigurationData proxyConfigurationData) {
    this.ocrResultParser = ocrResultParser;
    this.uploadDocumentConfiguration = uploadDocumentConfiguration;
    this.storageFactory = storageFactory;
    this.gsa = gsa;
    this.proxyConfigurationData = proxyConfigurationData;
  }

  @Override
  public Map<String, Object> invoke() throws InvocationException {
    String resultFileName =
        String.format(
            OUTPUT_BUCKET_RESOURCE_FORMAT, uploadDocumentConfiguration.getGeneratedFileName());
    try {
      Storage storage = storageFactory.getStorage(gsa, proxyConfigurationData);
      // currentDirectory together with the prefix limits the listing to objects directly under
      // that folder; iterateAll below fetches any further pages.
      Page<Blob> blobs =
          storage.list(
              uploadDocumentConfiguration.getBucket(),
              Storage.BlobListOption.currentDirectory(),
              Storage.BlobListOption.prefix(resultFileName));
      List<Object> blobTextList = new ArrayList<>();
      // If nothing is listed, "Text" maps to an empty list rather than failing.
      for (Blob blob : blobs.iterateAll()) {
        // Result files are UTF-8 JSON, whatever the platform default charset.
        String blobContent = new String(blob.getContent(), StandardCharsets.UTF_8);
        JsonNode fileContents = new ObjectMapper().readTree(blobContent);
        // parseFileContents throws RetrieveResultsException for a file with a top-level "error";
        // that ends the loop and drops values already gathered.
        blobTextList.addAll(ocrResultParser.parseFileContents(fileContents));
      }

      Map<String, Object> resultMap = new HashMap<>();
      resultMap.put("Text", blobTextList);
      return resultMap;
    } catch (IOException | OCRResultParseException e) {
      // Storage read failures, JSON syntax errors and parse failures all reach the caller as one
      // InvocationException.
      throw new InvocationException(e);
    }
  }

  /**
   * The request details are built from the same format and configuration as invoke, so they name
   * exactly the bucket and prefix it lists.
   */
  public Map<String, Object> getRequestDetails() {
    Map<String, Object> requestMap = new LinkedHashMap<>();
    requestMap.put("3rd API", "Google Cloud Storage v1");
    requestMap.put(
        "3rd Method: Retrieve",
        "storage.list(Bucket, Storage.BlobListOption.currentDirectory(), Storage.BlobListOption.prefix(ResultFileName))");
    requestMap.put("Bucket", uploadDocumentConfiguration.getBucket());
    requestMap.put(
        "ResultFileName",
        String.format(
            OUTPUT_BUCKET_RESOURCE_FORMAT, uploadDocumentConfiguration.getGeneratedFileName()));

    return requestMap;
  }
}
