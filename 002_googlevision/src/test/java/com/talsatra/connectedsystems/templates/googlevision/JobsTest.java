/*
 * Runs the connector's templates end to end through HostExample. Its settings come from example
 * property files and point at a GoogleStandInServer that serves a local data folder. The server is
 * started once for the class, and its port is handed to every host as the proxy port. Each test
 * builds a host, optionally with overrides, and checks connection testing, the generated forms, or
 * the run results of the OCR, document understanding and analyze templates.
 */
package com.talsatra.connectedsystems.templates.googlevision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.connectedsystems.simplified.sdk.HostExample;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.stubs.google.GoogleStandInServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 1-7, through the templates that the host example creates, against the Google stand-in. */
class JobsTest {
  /**
   * Data root for the server. The bucket is a subfolder named after it, and the generated key
   * files are written next to it.
   */
  private static final Path DATA = Paths.get("target/jobs-google-data");
  private static GoogleStandInServer server;
  private static int proxyPort;

  @BeforeAll
  static void startStandIn() throws Exception {
    // The bucket folder is filled before the server starts, so it holds the image that the analyze
    // test reads by its gs path.
    Files.createDirectories(DATA.resolve("jobs-bucket"));
    Files.copy(Paths.get("../stubs/examples/red-and-blue.png"), DATA.resolve("jobs-bucket/red-and-blue.png"),
        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    server = new GoogleStandInServer(DATA);
    // start returns the port in use, and every host later gets it as proxy.port.
    proxyPort = server.start(0);
    Files.writeString(DATA.resolve("key.json"),
        GoogleStandInServer.createKey(DATA, "jobs@test.iam.gserviceaccount.com", "test"));
    // This key is created under a different data folder, so its account is not one the running
    // server was given, and testConnection must reject it.
    Files.writeString(DATA.resolve("unknown-key.json"), GoogleStandInServer.createKey(
        Paths.get("target/other-google-data"), "nobody@test.iam.gserviceaccount.com", "test"));
  }

  @AfterAll
  static void stopStandIn() throws Exception {
    server.stop();
  }

  /**
   * Loads an example file and moves its stubs/ paths one level up to match the test's working
   * directory. It then sets the server port, the generated key and the test bucket, and applies
   * key=value overrides last. Splitting with limit 2 keeps any further = inside the value.
   */
  private static HostExample host(String example, String... overrides) throws Exception {
    Properties settings = new Properties();
    try (Reader reader = Files.newBufferedReader(Paths.get("../stubs/examples", example))) {
      settings.load(reader);
    }
    // Only a leading stubs/ is rewritten, so stubs/x becomes ../stubs/x and other values are
    // unchanged.
    settings.replaceAll((key, value) -> value.toString().replaceFirst("^stubs/", "../stubs/"));
    settings.setProperty("proxy.port", String.valueOf(proxyPort));
    settings.setProperty("connectedSystem.serviceAccountKey", DATA.resolve("key.json").toString());
    settings.setProperty("integration.bucket", "jobs-bucket");
    for (String override : overrides) {
      String[] setting = override.split("=", 2);
      settings.setProperty(setting[0], setting[1]);
    }
    return new HostExample(settings);
  }

  /**
   * Collectors.toMap throws on duplicate keys, so a form with two fields of the same key fails
   * here.
   */
  private static Map<String, PropertyDescriptor> fields(SimpleConfiguration form) {
    return form.getProperties().stream().collect(Collectors.toMap(PropertyDescriptor::getKey, p -> p));
  }

  @Test
  void testConnectionSucceedsForAKnownAccountOnly() throws Exception {
    assertTrue(host("ocr.properties").testConnection().isSuccess());
    TestConnectionResult unknown = host("ocr.properties",
        "connectedSystem.serviceAccountKey=" + DATA.resolve("unknown-key.json")).testConnection();
    // Each bullet holds the error title and its explanation, separated by a newline.
    assertEquals(List.of("Invalid Client Email\nGoogle did not accept the client email or the key of the service account."),
        unknown.getIntegrationErrorBulletList());
  }

  @Test
  void ocrFormListsTheBucketsAndLocksItsFieldsWithoutAKey() throws Exception {
    Map<String, PropertyDescriptor> fields = fields(host("ocr.properties").form());
    assertEquals(List.of("jobs-bucket"), fields.get("bucket").getChoices().stream()
        .map(choice -> choice.getValue()).collect(Collectors.toList()));
    assertFalse(fields.get("document").isReadOnly());

    // An empty key setting leaves the form with one error and every field read-only.
    SimpleConfiguration keyless = host("ocr.properties", "connectedSystem.serviceAccountKey=").form();
    assertEquals(List.of("The connected system needs a service account key."), keyless.getErrors());
    assertTrue(keyless.getProperties().stream().allMatch(PropertyDescriptor::isReadOnly));
  }

  @Test
  void ocrRunGivesTheTextOfEachPageOrTheBucketError() throws Exception {
    IntegrationResponse response = host("ocr.properties").run();
    assertEquals(List.of("First page of the example.\n", "Second page of the example.\n"),
        response.getResult().get("Text"));
    assertEquals("Google Vision v1", response.getRequestDetails().get("2nd API"));

    // The test JVM's default charset is ISO-8859-1 (pom): the result files are still read as UTF-8.
    Path accented = DATA.resolve("accented.pdf");
    // Builds a one-page PDF with a single line in Helvetica 12 pt. The run must return that line
    // unchanged, with a newline added.
    try (PDDocument pdf = new PDDocument()) {
      PDPage page = new PDPage();
      pdf.addPage(page);
      try (PDPageContentStream text = new PDPageContentStream(pdf, page)) {
        text.beginText();
        text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
        text.showText("Caf\u00e9: 12,50 \u20ac");
        text.endText();
      }
      pdf.save(accented.toFile());
    }
    assertEquals(List.of("Caf\u00e9: 12,50 \u20ac\n"),
        host("ocr.properties", "integration.document=" + accented).run().getResult().get("Text"));

    // An unknown bucket makes the run return an error response instead of throwing.
    IntegrationResponse missing = host("ocr.properties", "integration.bucket=no-such-bucket").run();
    assertEquals("Bucket Not Found", missing.getError().getTitle());
  }

  @Test
  void documentUnderstandingFormHasTheCheckboxAndOneHintFieldPerType() throws Exception {
    Map<String, PropertyDescriptor> fields = fields(host("document-understanding.properties").form());
    // The checkbox has kind boolean, and the hint group has one child per entry of KEY_HINT_TYPES,
    // in the same order.
    assertEquals("boolean", fields.get("keyValuePairsOnly").getKind());
    assertEquals(GoogleVisionConstants.KEY_HINT_TYPES, fields.get("keyHints").getProperties().stream()
        .map(PropertyDescriptor::getKey).collect(Collectors.toList()));
  }

  @Test
  void documentUnderstandingRunGivesTypedPairsOrTheRawResultFiles() throws Exception {
    // A hint is given for the NAME type, and the pretty-printed request body in the details must
    // carry it as a key.
    IntegrationResponse response = host("document-understanding.properties", "integration.keyHints.NAME=\u0418\u043c\u044f").run();
    List<?> pairs = (List<?>) response.getResult().get("Text");
    // Each pair is a map of keyId, key, value, valueType and confidence. The assertion message
    // prints all pairs when the expected one is missing.
    assertTrue(pairs.contains(Map.of("keyId", "Total", "key", "Total", "value", "12.50", "valueType", "PRICE",
        "confidence", 1.0)), String.valueOf(pairs));
    assertTrue(response.getRequestDetails().get("Body").toString().contains("\"key\" : \"\u0418\u043c\u044f\""));

    // With keyValuePairsOnly set to false, the result is the raw result files as JSON trees, and
    // the first one holds the full text annotation.
    List<?> files = (List<?>) host("document-understanding.properties", "integration.keyValuePairsOnly=false")
        .run().getResult().get("Text");
    assertEquals("Receipt 42\nDate: 2026-12-01\nTotal: 12.50\n",
        ((JsonNode) files.get(0)).at("/responses/0/fullTextAnnotation/text").asText());
  }

  @Test
  void analyzeFormShowsTheAspectRatioOnlyWhileCropHintsIsChecked() throws Exception {
    Map<String, PropertyDescriptor> checked = fields(host("analyze.properties").form());
    assertTrue(checked.containsKey("cropAspectRatio"));
    assertEquals("document", checked.get("talsatraDocument").getKind());
    assertFalse(fields(host("analyze.properties", "integration.cropHints=false").form()).containsKey("cropAspectRatio"));
  }

  @Test
  void analyzeRunReadsTheImageFromEachSourceOrGivesTheResponseError() throws Exception {
    // The default source of analyze.properties and a gs path into the test bucket must give the
    // same analysis, whose first dominant colour has red 208.
    for (HostExample host : List.of(host("analyze.properties"), host("analyze.properties",
        "integration.imageSourceDropdown=googleCloudStorage", "integration.googleCloudStorage=gs://jobs-bucket/red-and-blue.png"))) {
      JsonNode result = new ObjectMapper().valueToTree(host.run().getResult());
      assertEquals(208, result.at("/responses/0/imagePropertiesAnnotation/dominantColors/colors/0/color/red").asInt());
    }
    // An image URL that the run cannot fetch is reported through the response's error rather than
    // thrown.
    IntegrationResponse unreachable = host("analyze.properties", "integration.imageSourceDropdown=url",
        "integration.url=http://localhost:9/missing.png").run();
    assertEquals("Image Analysis Failed", unreachable.getError().getTitle());
  }
}
