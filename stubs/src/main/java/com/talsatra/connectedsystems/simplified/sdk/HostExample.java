/*
 * Stand-in for the host platform that loads the plug-in: one short program that does the host's part. It
 * reads the plug-in descriptor, creates the templates reflectively, fills the connected system's and an
 * integration's configuration from a settings file, and runs a connection test, a designer form or a run.
 */
package com.talsatra.connectedsystems.simplified.sdk;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.google.shared.GoogleServiceAccountConnectedSystem;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Settings: integration (a template key of the descriptor), proxy.host, proxy.port, designerLocale,
 * executionLocale, connectedSystem.FIELD (a file holding the value) and integration.FIELD (a document
 * field takes a file path, a local type's fields are integration.FIELD.CHILD).
 */
public final class HostExample {
  private final Properties settings;
  private final ExecutionContext executionContext;
  private final GoogleServiceAccountConnectedSystem connectedSystem;
  private final SimpleIntegrationTemplate integration;
  private final SimpleConfiguration connectedSystemConfiguration;

  public HostExample(Properties settings) throws Exception {
    this.settings = settings;
    String proxyHost = settings.getProperty("proxy.host", "");
    executionContext = new ExecutionContext(
        Locale.forLanguageTag(settings.getProperty("designerLocale", "en-US")),
        Locale.forLanguageTag(settings.getProperty("executionLocale", "en-US")),
        new ProxyConfigurationData(!proxyHost.isEmpty(), proxyHost,
            Integer.parseInt(settings.getProperty("proxy.port", "0"))));

    org.w3c.dom.Document descriptor;
    try (InputStream in = getClass().getClassLoader().getResourceAsStream("talsatra-plugin.xml")) {
      descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }
    Element system = (Element) descriptor.getElementsByTagName("connected-system-template").item(0);
    connectedSystem = (GoogleServiceAccountConnectedSystem) create(system.getAttribute("class"));
    SimpleIntegrationTemplate template = null;
    NodeList integrations = descriptor.getElementsByTagName("integration-template");
    for (int i = 0; i < integrations.getLength(); i++) {
      Element element = (Element) integrations.item(i);
      if (element.getAttribute("key").equals(settings.getProperty("integration"))) {
        template = (SimpleIntegrationTemplate) create(element.getAttribute("class"));
      }
    }
    integration = template;

    connectedSystemConfiguration = connectedSystem.getConfiguration(new SimpleConfiguration(), executionContext);
    for (PropertyDescriptor property : connectedSystemConfiguration.getProperties()) {
      String file = settings.getProperty("connectedSystem." + property.getKey(), "");
      if (!file.isEmpty()) {
        connectedSystemConfiguration.setValue(property.getKey(), Files.readString(Paths.get(file)));
      }
    }
  }

  private static Object create(String className) throws Exception {
    Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
    constructor.setAccessible(true);
    return constructor.newInstance();
  }

  public TestConnectionResult testConnection() {
    return connectedSystem.testConnection(connectedSystemConfiguration, executionContext);
  }

  /** The designer form, rebuilt with each newly shown field's value until no field is new. */
  public SimpleConfiguration form() {
    SimpleConfiguration configuration = new SimpleConfiguration();
    Set<String> filled = new HashSet<>();
    PropertyPath updated = null;
    boolean changed = true;
    while (changed) {
      configuration = integration.getConfiguration(configuration, connectedSystemConfiguration, updated,
          executionContext);
      changed = false;
      for (PropertyDescriptor property : configuration.getProperties()) {
        Object value = property == null || !filled.add(property.getKey()) ? null : value(property);
        if (value != null) {
          configuration.setValue(property.getKey(), value);
          updated = new PropertyPath(property.getKey());
          changed = true;
        }
      }
    }
    return configuration;
  }

  public IntegrationResponse run() {
    return integration.execute(form(), connectedSystemConfiguration, executionContext);
  }

  private Object value(PropertyDescriptor property) {
    String key = "integration." + property.getKey();
    if (property.getKind().equals("localType")) {
      Map<String, PropertyState> states = new LinkedHashMap<>();
      property.getProperties().forEach(child ->
          states.put(child.getKey(), new PropertyState(settings.getProperty(key + "." + child.getKey()))));
      return states;
    }
    String text = settings.getProperty(key);
    if (text == null) {
      return null;
    }
    switch (property.getKind()) {
      case "boolean":
        return Boolean.valueOf(text);
      case "double":
        return Double.valueOf(text);
      case "document":
        return new Document(Paths.get(text));
      default:
        return text;
    }
  }

  /** Arguments: test-connection|form|run SETTINGS_FILE [KEY=VALUE ...], where KEY=VALUE overrides a setting. */
  public static void main(String[] args) throws Exception {
    Properties settings = new Properties();
    try (Reader reader = Files.newBufferedReader(Paths.get(args[1]))) {
      settings.load(reader);
    }
    for (int i = 2; i < args.length; i++) {
      String[] setting = args[i].split("=", 2);
      settings.setProperty(setting[0], setting.length > 1 ? setting[1] : "");
    }
    HostExample host = new HostExample(settings);
    if (args[0].equals("test-connection")) {
      TestConnectionResult result = host.testConnection();
      System.out.println(result.isSuccess() ? "Connection succeeded"
          : "Connection failed:\n" + String.join("\n", result.getIntegrationErrorBulletList()));
    } else if (args[0].equals("form")) {
      SimpleConfiguration form = host.form();
      form.getProperties().forEach(property -> print(property, ""));
      form.getErrors().forEach(error -> System.out.println("error: " + error));
    } else {
      IntegrationResponse response = host.run();
      ObjectMapper json = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT)
          .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
          .registerModule(new SimpleModule().addSerializer(Document.class, ToStringSerializer.instance));
      IntegrationError error = response.getError();
      System.out.println(response.isSuccess() ? "Result: " + json.writeValueAsString(response.getResult())
          : "Error: " + error.getTitle() + "\n" + error.getMessage() + (error.getDetail() == null ? "" : "\n" + error.getDetail()));
      System.out.println("Request details: " + json.writeValueAsString(response.getRequestDetails()));
    }
  }

  private static void print(PropertyDescriptor property, String indent) {
    if (property == null) {
      return;
    }
    System.out.println(indent + property.getKey() + " [" + property.getKind() + "] \"" + property.getLabel() + "\""
        + (property.getChoices().isEmpty() ? "" : " choices=" + property.getChoices().stream()
            .map(choice -> String.valueOf(choice.getValue())).collect(Collectors.toList()))
        + (property.isReadOnly() ? " read-only" : ""));
    property.getProperties().forEach(child -> print(child, indent + "  "));
  }
}
