/*
 * Stand-in for the Vision API: images:annotate, files:asyncBatchAnnotate (DOCUMENT_TEXT_DETECTION and the
 * document understanding DOCUMENT_PARSING) and operations get. It computes what it cheaply can from the
 * images and documents it is given, and leaves the recognition features empty.
 */
package com.talsatra.stubs.google;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/** Annotates images, runs document OCR into result files, and answers for the operations it started. */
final class StandInVision {
  private final StandInStorage storage;
  private final Map<String, ObjectNode> operations = new ConcurrentHashMap<>();

  StandInVision(StandInStorage storage) {
    this.storage = storage;
  }

  void handle(HttpExchange exchange, byte[] body) throws IOException {
    String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
    JsonNode request = body.length == 0 ? GoogleStandInServer.JSON.createObjectNode()
        : GoogleStandInServer.JSON.readTree(body);
    if (path.endsWith("/images:annotate")) {
      GoogleStandInServer.send(exchange, 200, annotate(request));
    } else if (path.endsWith("/files:asyncBatchAnnotate")) {
      GoogleStandInServer.send(exchange, 200, asyncBatchAnnotate(request));
    } else if (path.contains("/operations/")) {
      ObjectNode operation = operations.get(path.substring(path.indexOf("operations/")));
      if (operation == null) {
        GoogleStandInServer.sendError(exchange, 404, "Operation not found: " + path);
      } else {
        GoogleStandInServer.send(exchange, 200, operation);
      }
    } else {
      GoogleStandInServer.sendError(exchange, 404, "Not found: " + path);
    }
  }

  private ObjectNode annotate(JsonNode request) {
    ObjectNode response = GoogleStandInServer.JSON.createObjectNode();
    if (!request.path("requests").isEmpty()) {
      ArrayNode responses = response.putArray("responses");
      request.path("requests").forEach(imageRequest -> responses.add(annotateImage(imageRequest)));
    }
    return response;
  }

  private ObjectNode annotateImage(JsonNode imageRequest) {
    ObjectNode response = GoogleStandInServer.JSON.createObjectNode();
    BufferedImage image;
    try {
      image = ImageIO.read(new ByteArrayInputStream(readImage(imageRequest.path("image"))));
      if (image == null) {
        throw new IOException("Bad image data.");
      }
    } catch (IOException | RuntimeException e) {
      response.putObject("error").put("code", 3).put("message", "Cannot read the image: " + e.getMessage());
      return response;
    }
    for (JsonNode feature : imageRequest.path("features")) {
      String type = feature.path("type").asText();
      if (type.equals("IMAGE_PROPERTIES")) {
        response.putObject("imagePropertiesAnnotation").set("dominantColors", dominantColors(image));
      } else if (type.equals("CROP_HINTS")) {
        JsonNode ratios = imageRequest.at("/imageContext/cropHintsParams/aspectRatios");
        response.putObject("cropHintsAnnotation").set("cropHints", cropHints(image, ratios));
      }
    }
    return response;
  }

  private byte[] readImage(JsonNode image) throws IOException {
    if (image.hasNonNull("content")) {
      // Both the standard and the URL-safe alphabet are accepted.
      return Base64.getDecoder().decode(image.get("content").asText().replace('-', '+').replace('_', '/'));
    }
    String gcsUri = image.at("/source/gcsImageUri").asText("");
    String imageUri = image.at("/source/imageUri").asText("");
    if (!gcsUri.isEmpty() || imageUri.startsWith("gs://")) {
      return storage.read(gcsUri.isEmpty() ? imageUri : gcsUri);
    }
    if (imageUri.isEmpty()) {
      throw new IOException("No image was given.");
    }
    URLConnection connection = new URL(imageUri).openConnection();
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    try (InputStream in = connection.getInputStream()) {
      return in.readAllBytes();
    }
  }

  /** The most common colours, each a bin of 16 levels a channel, with their average colour and share. */
  private static ObjectNode dominantColors(BufferedImage image) {
    Map<Integer, long[]> bins = new HashMap<>();
    int pixels = image.getWidth() * image.getHeight();
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        int rgb = image.getRGB(x, y);
        int red = (rgb >> 16) & 0xff;
        int green = (rgb >> 8) & 0xff;
        int blue = rgb & 0xff;
        long[] bin = bins.computeIfAbsent((red >> 4) << 8 | (green >> 4) << 4 | blue >> 4, key -> new long[4]);
        bin[0] += red;
        bin[1] += green;
        bin[2] += blue;
        bin[3]++;
      }
    }
    ObjectNode dominantColors = GoogleStandInServer.JSON.createObjectNode();
    ArrayNode colors = dominantColors.putArray("colors");
    bins.values().stream().sorted((a, b) -> Long.compare(b[3], a[3])).limit(10).forEach(bin -> {
      ObjectNode color = colors.addObject();
      color.putObject("color").put("red", bin[0] / bin[3]).put("green", bin[1] / bin[3]).put("blue", bin[2] / bin[3]);
      // The score is set to the same pixel share as pixelFraction here, while Vision reports a
      // separate score for each colour.
      color.put("score", (double) bin[3] / pixels).put("pixelFraction", (double) bin[3] / pixels);
    });
    return dominantColors;
  }

  /** For each aspect ratio (width / height, 1 when none is given) the largest centred crop of that ratio. */
  private static ArrayNode cropHints(BufferedImage image, JsonNode ratios) {
    List<Double> aspectRatios = new ArrayList<>();
    ratios.forEach(ratio -> aspectRatios.add(ratio.asDouble()));
    if (aspectRatios.isEmpty()) {
      aspectRatios.add(1.0);
    }
    ArrayNode hints = GoogleStandInServer.JSON.createArrayNode();
    int width = image.getWidth();
    int height = image.getHeight();
    for (double ratio : aspectRatios) {
      int cropWidth = (double) width / height > ratio ? (int) Math.round(height * ratio) : width;
      int cropHeight = (double) width / height > ratio ? height : (int) Math.round(width / ratio);
      int left = (width - cropWidth) / 2;
      int top = (height - cropHeight) / 2;
      ObjectNode hint = hints.addObject();
      ArrayNode vertices = hint.putObject("boundingPoly").putArray("vertices");
      vertices.addObject().put("x", left).put("y", top);
      vertices.addObject().put("x", left + cropWidth - 1).put("y", top);
      vertices.addObject().put("x", left + cropWidth - 1).put("y", top + cropHeight - 1);
      vertices.addObject().put("x", left).put("y", top + cropHeight - 1);
      hint.put("confidence", 1.0).put("importanceFraction", (double) cropWidth * cropHeight / (width * height));
    }
    return hints;
  }

  /** Runs every file request now; the operation reports done, with its response, on its first get. */
  private ObjectNode asyncBatchAnnotate(JsonNode request) {
    String name = "operations/" + UUID.randomUUID();
    ObjectNode done = GoogleStandInServer.JSON.createObjectNode().put("name", name).put("done", true);
    try {
      ObjectNode response = done.putObject("response")
          .put("@type", "type.googleapis.com/google.cloud.vision.v1.AsyncBatchAnnotateFilesResponse");
      ArrayNode responses = response.putArray("responses");
      for (JsonNode fileRequest : request.path("requests")) {
        annotateFile(fileRequest);
        responses.addObject().set("outputConfig", fileRequest.path("outputConfig"));
      }
    } catch (IOException | RuntimeException e) {
      done.remove("response");
      done.putObject("error").put("code", 3).put("message", String.valueOf(e.getMessage()));
    }
    operations.put(name, done);
    return GoogleStandInServer.JSON.createObjectNode().put("name", name);
  }

  private void annotateFile(JsonNode fileRequest) throws IOException {
    String inputUri = fileRequest.at("/inputConfig/gcsSource/uri").asText();
    String outputUri = fileRequest.at("/outputConfig/gcsDestination/uri").asText();
    // A batchSize above 100 is used as given here, while Vision accepts only values from 1 to 100.
    int batchSize = Math.max(1, fileRequest.at("/outputConfig/batchSize").asInt(20));
    boolean parsing = false;
    for (JsonNode feature : fileRequest.path("features")) {
      parsing |= feature.path("type").asText().equals("DOCUMENT_PARSING");
    }
    Map<String, String> hints = new HashMap<>();
    for (JsonNode hint : fileRequest.at("/imageContext/documentParsingParams/keyValuePairDetectionOptions"
        + "/keyValuePairHints")) {
      hints.putIfAbsent(hint.path("key").asText().toLowerCase(), hint.path("valueTypes").path(0).asText(null));
    }
    byte[] document = storage.read(inputUri);
    List<String> pages = "application/pdf".equals(fileRequest.at("/inputConfig/mimeType").asText())
        ? pdfPages(document) : tiffPages(document);
    for (int start = 0; start < pages.size(); start += batchSize) {
      int end = Math.min(start + batchSize, pages.size());
      ObjectNode file = GoogleStandInServer.JSON.createObjectNode();
      file.set("inputConfig", fileRequest.path("inputConfig"));
      ArrayNode responses = file.putArray("responses");
      for (int page = start; page < end; page++) {
        ObjectNode response = responses.addObject();
        // Each page gets only its text and, for parsing, key-value blocks; Vision also fills a
        // page with blocks, paragraphs, words and symbols that carry bounding boxes and
        // confidences.
        ObjectNode annotation = response.putObject("fullTextAnnotation").put("text", pages.get(page));
        ArrayNode blocks = annotation.putArray("pages").addObject().putArray("blocks");
        if (parsing) {
          keyValueBlocks(pages.get(page), hints, blocks);
        }
        response.putObject("context").put("uri", inputUri).put("pageNumber", page + 1);
      }
      storage.write(outputUri + "output-" + (start + 1) + "-to-" + end + ".json",
          GoogleStandInServer.JSON.writeValueAsBytes(file));
    }
  }

  /** Each "Key: value" line becomes a KEY_VALUE_PAIR block, typed by the first value type hinted for the key. */
  private static void keyValueBlocks(String text, Map<String, String> hints, ArrayNode blocks) {
    for (String line : text.split("\\R")) {
      int colon = line.indexOf(':');
      String key = colon > 0 ? line.substring(0, colon).trim() : "";
      String value = colon > 0 ? line.substring(colon + 1).trim() : "";
      if (key.isEmpty() || value.isEmpty()) {
        continue;
      }
      ObjectNode block = blocks.addObject().put("blockType", "KEY_VALUE_PAIR").put("confidence", 1.0);
      ObjectNode pair = block.putObject("keyValuePair").put("key", key);
      pair.putObject("keyBlock").put("mergedText", key);
      pair.putObject("valueBlock").put("mergedText", value);
      pair.put("valueType", hints.get(key.toLowerCase())).put("confidence", 1.0);
    }
  }

  /**
   * Only the PDF's embedded text layer is read, so a scanned page with no text gives empty text,
   * while Vision runs OCR on the page image.
   */
  private static List<String> pdfPages(byte[] document) throws IOException {
    List<String> pages = new ArrayList<>();
    try (PDDocument pdf = Loader.loadPDF(document)) {
      PDFTextStripper stripper = new PDFTextStripper();
      for (int page = 1; page <= pdf.getNumberOfPages(); page++) {
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        pages.add(stripper.getText(pdf));
      }
    }
    return pages;
  }

  /** A TIFF page holds no text layer: each page gives empty text. */
  private static List<String> tiffPages(byte[] document) throws IOException {
    try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(document))) {
      ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
      reader.setInput(in);
      List<String> pages = new ArrayList<>();
      for (int page = 0; page < reader.getNumImages(true); page++) {
        pages.add("");
      }
      return pages;
    }
  }
}
