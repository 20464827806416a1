/*
 * Stand-in for the Cloud Storage JSON API: the calls that the Cloud Storage client makes, served from a data
 * folder where each bucket is a subfolder and each object a file under it.
 */
package com.talsatra.stubs.google;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Lists buckets and objects, takes resumable uploads and serves media downloads. */
final class StandInStorage {
  private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\*|\\d+)");
  private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

  private final Path dataFolder;
  private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

  StandInStorage(Path dataFolder) {
    this.dataFolder = dataFolder;
  }

  private static final class Upload {
    final String bucket;
    final String name;
    final ByteArrayOutputStream content = new ByteArrayOutputStream();

    Upload(String bucket, String name) {
      this.bucket = bucket;
      this.name = name;
    }
  }

  void handle(HttpExchange exchange, byte[] body) throws IOException {
    String rawPath = exchange.getRequestURI().getRawPath();
    Map<String, String> query = GoogleStandInServer.parameters(exchange.getRequestURI().getRawQuery());
    // The path is /storage/v1/b/BUCKET/o/OBJECT, after /upload or /download for those calls.
    int offset = rawPath.startsWith("/storage/") ? 0 : 1;
    String[] parts = rawPath.split("/", 7 + offset);
    String bucket = parts.length > 4 + offset ? decode(parts[4 + offset]) : null;
    String object = parts.length > 6 + offset ? decode(parts[6 + offset]) : null;
    String method = exchange.getRequestMethod();
    if (bucket == null) {
      listBuckets(exchange);
    } else if (!Files.isDirectory(bucketFolder(bucket))) {
      GoogleStandInServer.sendError(exchange, 404, "The specified bucket does not exist.");
    } else if (offset == 1 && method.equals("POST")) {
      startUpload(exchange, bucket, body, query);
    } else if (offset == 1 && method.equals("PUT")) {
      continueUpload(exchange, query.get("upload_id"), body);
    } else if (object == null) {
      listObjects(exchange, bucket, query.getOrDefault("prefix", ""), query.get("delimiter"));
    } else if (!Files.isRegularFile(objectFile(bucket, object))) {
      GoogleStandInServer.sendError(exchange, 404, "No such object: " + bucket + "/" + object);
    } else if ("media".equals(query.get("alt"))) {
      download(exchange, bucket, object);
    } else {
      GoogleStandInServer.send(exchange, 200, metadata(bucket, object));
    }
  }

  /** The content of a gs://bucket/object URI. */
  byte[] read(String gsUri) throws IOException {
    String[] parts = gsUri.replaceFirst("^gs://", "").split("/", 2);
    Path file = parts.length == 2 ? objectFile(parts[0], parts[1]) : null;
    if (file == null || !Files.isRegularFile(file)) {
      throw new FileNotFoundException("No such object: " + gsUri);
    }
    return Files.readAllBytes(file);
  }

  /** Writes the object of a gs://bucket/object URI; the bucket must exist. */
  void write(String gsUri, byte[] content) throws IOException {
    String[] parts = gsUri.replaceFirst("^gs://", "").split("/", 2);
    if (!Files.isDirectory(bucketFolder(parts[0]))) {
      throw new FileNotFoundException("The specified bucket does not exist: " + parts[0]);
    }
    Path file = objectFile(parts[0], parts[1]);
    Files.createDirectories(file.getParent());
    Files.write(file, content);
  }

  private Path bucketFolder(String bucket) {
    return checked(dataFolder.resolve(bucket), dataFolder);
  }

  private Path objectFile(String bucket, String object) {
    Path bucketFolder = bucketFolder(bucket);
    return checked(bucketFolder.resolve(object), bucketFolder);
  }

  /**
   * A name whose last path segment begins with a dot is refused here with an
   * IllegalArgumentException, while Cloud Storage accepts such object names apart from . and ..
   * themselves.
   */
  private static Path checked(Path path, Path parent) {
    Path normalized = path.normalize();
    if (!normalized.startsWith(parent.normalize()) || normalized.equals(parent.normalize())
        || normalized.getFileName().toString().startsWith(".")) {
      throw new IllegalArgumentException("Invalid name: " + path.getFileName());
    }
    return normalized;
  }

  /**
   * Every bucket folder is listed, whatever project is asked for and with no paging, whereas the
   * Cloud Storage API requires a project parameter and pages its bucket list.
   */
  private void listBuckets(HttpExchange exchange) throws IOException {
    ObjectNode response = GoogleStandInServer.JSON.createObjectNode().put("kind", "storage#buckets");
    ArrayNode items = response.putArray("items");
    try (Stream<Path> folders = Files.list(dataFolder)) {
      for (Path folder : folders.filter(Files::isDirectory).sorted().collect(Collectors.toList())) {
        String name = folder.getFileName().toString();
        if (!name.startsWith(".")) {
          items.addObject().put("kind", "storage#bucket").put("id", name).put("name", name)
              .put("storageClass", "STANDARD");
        }
      }
    }
    GoogleStandInServer.send(exchange, 200, response);
  }

  /**
   * All matching objects come back in one response, with no nextPageToken and maxResults never
   * read, whereas the Cloud Storage API returns its results in pages.
   */
  private void listObjects(HttpExchange exchange, String bucket, String prefix, String delimiter) throws IOException {
    ObjectNode response = GoogleStandInServer.JSON.createObjectNode().put("kind", "storage#objects");
    ArrayNode items = response.putArray("items");
    TreeSet<String> prefixes = new TreeSet<>();
    Path folder = bucketFolder(bucket);
    try (Stream<Path> files = Files.walk(folder)) {
      for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
        String name = folder.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
        if (!name.startsWith(prefix)) {
          continue;
        }
        int end = delimiter == null ? -1 : name.indexOf(delimiter, prefix.length());
        if (end >= 0) {
          prefixes.add(name.substring(0, end + delimiter.length()));
        } else {
          items.add(metadata(bucket, name));
        }
      }
    }
    ArrayNode prefixArray = response.putArray("prefixes");
    prefixes.forEach(prefixArray::add);
    GoogleStandInServer.send(exchange, 200, response);
  }

  ObjectNode metadata(String bucket, String name) throws IOException {
    Path file = objectFile(bucket, name);
    FileTime modified = Files.getLastModifiedTime(file);
    long generation = modified.toMillis() * 1000;
    String time = modified.toInstant().toString();
    // The content type comes only from the name (.json, or else octet-stream), metageneration is
    // fixed at 1, and timeCreated equals updated, both taken from the file's modification time;
    // Cloud Storage keeps the content type given at upload, raises metageneration when metadata
    // changes and records the creation time separately.
    return GoogleStandInServer.JSON.createObjectNode()
        .put("kind", "storage#object")
        .put("id", bucket + "/" + name + "/" + generation)
        .put("name", name)
        .put("bucket", bucket)
        .put("generation", String.valueOf(generation))
        .put("metageneration", "1")
        .put("contentType", name.endsWith(".json") ? "application/json" : "application/octet-stream")
        .put("size", String.valueOf(Files.size(file)))
        .put("storageClass", "STANDARD")
        .put("timeCreated", time)
        .put("updated", time);
  }

  private void download(HttpExchange exchange, String bucket, String object) throws IOException {
    byte[] content = Files.readAllBytes(objectFile(bucket, object));
    int start = 0;
    int end = content.length - 1;
    String range = exchange.getRequestHeaders().getFirst("Range");
    Matcher matcher = range == null ? null : RANGE.matcher(range);
    int status = 200;
    if (matcher != null && matcher.matches()) {
      start = Math.min(Integer.parseInt(matcher.group(1)), content.length);
      if (!matcher.group(2).isEmpty()) {
        end = Math.min(Integer.parseInt(matcher.group(2)), end);
      }
      status = 206;
      exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + content.length);
    }
    ObjectNode metadata = metadata(bucket, object);
    exchange.getResponseHeaders().set("Content-Type", metadata.get("contentType").asText());
    exchange.getResponseHeaders().set("x-goog-generation", metadata.get("generation").asText());
    exchange.getResponseHeaders().set("x-goog-metageneration", "1");
    exchange.getResponseHeaders().set("x-goog-stored-content-length", String.valueOf(content.length));
    exchange.getResponseHeaders().set("x-goog-stored-content-encoding", "identity");
    int length = Math.max(end - start + 1, 0);
    exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
    exchange.getResponseBody().write(content, start, length);
  }

  private void startUpload(HttpExchange exchange, String bucket, byte[] body, Map<String, String> query)
      throws IOException {
    JsonNode metadata = body.length == 0 ? GoogleStandInServer.JSON.createObjectNode()
        : GoogleStandInServer.JSON.readTree(body);
    String name = metadata.path("name").asText(query.get("name"));
    objectFile(bucket, name);
    String uploadId = UUID.randomUUID().toString();
    uploads.put(uploadId, new Upload(bucket, name));
    exchange.getResponseHeaders().set("Location", "https://" + exchange.getRequestHeaders().getFirst("Host")
        + "/upload/storage/v1/b/" + bucket + "/o?uploadType=resumable&upload_id=" + uploadId);
    exchange.sendResponseHeaders(200, -1);
  }

  /** A chunk of a resumable upload; the object is written when the total size has arrived. */
  private void continueUpload(HttpExchange exchange, String uploadId, byte[] body) throws IOException {
    Upload upload = uploadId == null ? null : uploads.get(uploadId);
    if (upload == null) {
      GoogleStandInServer.sendError(exchange, 404, "No such upload: " + uploadId);
      return;
    }
    String contentRange = exchange.getRequestHeaders().getFirst("Content-Range");
    Matcher matcher = CONTENT_RANGE.matcher(contentRange == null ? "bytes */" + body.length : contentRange);
    if (!matcher.matches()) {
      GoogleStandInServer.sendError(exchange, 400, "Invalid Content-Range: " + contentRange);
      return;
    }
    synchronized (upload) {
      if (matcher.group(2) != null && Long.parseLong(matcher.group(2)) == upload.content.size()) {
        upload.content.write(body);
      }
      String total = matcher.group(4);
      if (!total.equals("*") && Long.parseLong(total) == upload.content.size()) {
        uploads.remove(uploadId);
        write("gs://" + upload.bucket + "/" + upload.name, upload.content.toByteArray());
        GoogleStandInServer.send(exchange, 200, metadata(upload.bucket, upload.name));
        return;
      }
      if (upload.content.size() > 0) {
        exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.content.size() - 1));
      }
      exchange.sendResponseHeaders(308, -1);
    }
  }

  private static String decode(String text) {
    return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
  }
}
