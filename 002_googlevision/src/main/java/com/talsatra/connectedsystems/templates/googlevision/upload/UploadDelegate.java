/*
 * Uploads a configured file to Google Cloud Storage with service-account credentials and describes
 * that request for diagnostics. invoke builds blob metadata from the configuration's bucket and
 * generated file name, opens the file's stream, gets a Storage client from the factory using the
 * service account and proxy settings, then streams the bytes through a write channel in 1 KB
 * chunks. I/O failures become UploadException, and success returns an empty map. getRequestDetails
 * rebuilds the same blob metadata and puts it in an ordered map beside the configuration, the
 * service-account JSON and the API and method used.
 */
package com.talsatra.connectedsystems.templates.googlevision.upload;

import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.googlevision.OCRDocumentConfiguration;
import com.talsatra.connectedsystems.templates.googlevision.StorageFactory;
import com.talsatra.google.shared.GSAConfiguration;
import com.talsatra.google.shared.GSAConfigurationJsonWriter;
import com.talsatra.invocation.exceptions.InvocationException;
import com.talsatra.invocation.interfaces.InvokerDelegate;
import com.talsatra.invocation.interfaces.RequestDetailsProvider;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.cloud.WriteChannel;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadDelegate<TConfig extends OCRDocumentConfiguration> implements InvokerDelegate<Map<String, Object>>,
        RequestDetailsProvider {

    /**
     * Held as the base configuration type, so only members of OCRDocumentConfiguration are used
     * here.
     */
    private final OCRDocumentConfiguration configuration;
    private final StorageFactory storageFactory;
    private final GSAConfiguration gsa;
    private final ProxyConfigurationData proxyConfigurationData;

    private final GSAConfigurationJsonWriter gsaConfigurationJsonWriter;

    private Logger logger = LoggerFactory.getLogger(UploadDelegate.class);

    public UploadDelegate(
            TConfig configuration,
            StorageFactory storageFactory,
            GSAConfiguration gsa,
            ProxyConfigurationData proxyConfigurationData) {
        this.configuration = configuration;
        this.storageFactory = storageFactory;
        this.gsa = gsa;
        this.proxyConfigurationData = proxyConfigurationData;
        this.gsaConfigurationJsonWriter = new GSAConfigurationJsonWriter();
    }

    @Override
    public Map<String, Object> invoke() throws InvocationException {
        // Built before the stream opens, from the same inputs getRequestDetails uses, so the
        // details describe the blob actually written.
        BlobInfo blobInfo = getBlobInfo(configuration);

        // Try-with-resources closes the input stream even when getting storage or uploading
        // throws.
        try (InputStream inputStream = configuration.getFile().getInputStream()) {
            // authenticate using the gsa
            Storage storage = storageFactory.getStorage(gsa, proxyConfigurationData);
            // upload file to google cloud storage
            upload(inputStream, blobInfo, storage);
        } catch (IOException e) {
            // Covers failures opening or reading the file and writing or closing the channel.
            throw new UploadException(e);
        }
        // The upload produces no output values, so callers get an empty map.
        return new HashMap<>();
    }

    private BlobInfo getBlobInfo(OCRDocumentConfiguration configuration) {
        // Info including bucket and name of file
        BucketInfo bucketInfo = BucketInfo.newBuilder(configuration.getBucket()).build();
        // Content type is always octet-stream, whatever the file holds.
        return BlobInfo.newBuilder(bucketInfo, configuration.getGeneratedFileName())
                .setContentType(ContentType.APPLICATION_OCTET_STREAM.getMimeType())
                .build();
    }

    @Override
    public Map<String, Object> getRequestDetails() {
        // Insertion order is kept, so the details list in the order they are put.
        Map<String, Object> requestMap = new LinkedHashMap<>();
        requestMap.put("Configurations", configuration.asMap());

        addConnectedSystemInfo(gsa, requestMap);

        requestMap.put("1st API", "Google Cloud Storage v1");
        requestMap.put("1st Method: Upload", "storage.writer(BlobInfo).write(ByteBuffer)");
        // NON_NULL leaves unset BlobInfo properties out of the converted map.
        ObjectMapper objectMapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
        TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() {
        };
        Map<String, Object> blobInfo = objectMapper.convertValue(getBlobInfo(configuration), typeRef);
        requestMap.put("BlobInfo", blobInfo);

        return requestMap;
    }

    private void addConnectedSystemInfo(GSAConfiguration gsaConfiguration, Map<String, Object> requestTab) {
        try {
            // put the connected system config into the request map
            String jsonForDiagnostics = gsaConfigurationJsonWriter.writeToJsonForDiagnostics(gsaConfiguration);
            requestTab.put("Google Service Account", jsonForDiagnostics);
        } catch (IOException e) {
            // The service-account entry is simply omitted, and the rest of the details are still
            // returned.
            logger.error("Error putting GSA in request map", e);
        }
    }

    private void upload(InputStream fileToSend, BlobInfo blobInfo, Storage storage) throws IOException {
        // Closing the channel at the end of the try sends any data still buffered.
        try (WriteChannel writer = storage.writer(blobInfo)) {
            byte[] buffer = new byte[1024];
            int limit;
            // read returns -1 only at end of stream; a zero-byte read writes an empty buffer and
            // continues.
            while ((limit = fileToSend.read(buffer)) >= 0) {
                // Wrapping with limit sends only bytes read this time, e.g. a final 300-byte read
                // writes 300 bytes, not 1024.
                writer.write(ByteBuffer.wrap(buffer, 0, limit));
            }
        }
    }
}
