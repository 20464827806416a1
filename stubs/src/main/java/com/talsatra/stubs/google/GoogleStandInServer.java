/*
 * Stand-in for Google's servers (OAuth token endpoint, Cloud Storage JSON API, Vision API), which are not
 * reachable here. It listens as an HTTP proxy and tunnels every CONNECT to its own HTTPS server, whatever
 * host was asked for; clients reach it through their proxy setting and trust it through
 * javax.net.ssl.trustStore pointing at the trust store in its data folder.
 */
package com.talsatra.stubs.google;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The proxy, the HTTPS server and the token endpoint; Storage and Vision calls go to their handlers. */
public final class GoogleStandInServer {
  static final ObjectMapper JSON = new ObjectMapper();
  private static final String PASSWORD = "changeit";
  private static final String TLS_FOLDER = ".tls";
  private static final String ACCOUNTS_FOLDER = ".accounts";

  private final Path dataFolder;
  private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
  private final StandInStorage storage;
  private final StandInVision vision;
  private ServerSocket proxy;
  private HttpsServer https;

  public GoogleStandInServer(Path dataFolder) {
    this.dataFolder = dataFolder;
    this.storage = new StandInStorage(dataFolder);
    this.vision = new StandInVision(storage);
  }

  /**
   * serve DATA_FOLDER PROXY_PORT: runs the server until it is stopped.
   * key DATA_FOLDER CLIENT_EMAIL PROJECT_ID [KEY_FILE]: prints a new service-account key, also into KEY_FILE
   * when one is named, and keeps its public key.
   */
  public static void main(String[] args) throws Exception {
    if (args.length == 3 && args[0].equals("serve")) {
      int port = new GoogleStandInServer(Paths.get(args[1])).start(Integer.parseInt(args[2]));
      System.out.println("Google stand-in listening as a proxy on port " + port);
    } else if ((args.length == 4 || args.length == 5) && args[0].equals("key")) {
      String key = createKey(Paths.get(args[1]), args[2], args[3]);
      System.out.println(key);
      if (args.length == 5) {
        Files.writeString(Paths.get(args[4]), key);
      }
    } else {
      System.err.println("usage: serve DATA_FOLDER PROXY_PORT | key DATA_FOLDER CLIENT_EMAIL PROJECT_ID [KEY_FILE]");
      System.exit(2);
    }
  }

  /** The trust store that client JVMs name in javax.net.ssl.trustStore (type PKCS12, password changeit). */
  public static Path trustStore(Path dataFolder) {
    return dataFolder.resolve(TLS_FOLDER).resolve("truststore.p12");
  }

  /** Starts the HTTPS server and the proxy; a port of 0 picks a free one. Returns the proxy port. */
  public int start(int proxyPort) throws Exception {
    Files.createDirectories(dataFolder);
    SSLContext sslContext = SSLContext.getInstance("TLS");
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(loadKeyStore(), PASSWORD.toCharArray());
    sslContext.init(keyManagers.getKeyManagers(), null, null);

    https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
    https.createContext("/", this::handle);
    https.setExecutor(Executors.newCachedThreadPool());
    https.start();

    proxy = new ServerSocket(proxyPort, 50, InetAddress.getLoopbackAddress());
    Thread acceptor = new Thread(this::acceptProxyConnections, "google-stand-in-proxy");
    acceptor.start();
    return proxy.getLocalPort();
  }

  public void stop() throws IOException {
    proxy.close();
    https.stop(0);
  }

  private KeyStore loadKeyStore() throws Exception {
    Path tls = Files.createDirectories(dataFolder.resolve(TLS_FOLDER));
    Path serverStore = tls.resolve("server.p12");
    if (!Files.exists(serverStore)) {
      Path certificate = tls.resolve("server.crt");
      keytool("-genkeypair", "-alias", "googleapis", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=googleapis.com", "-ext", "SAN=dns:googleapis.com,dns:*.googleapis.com",
          "-keystore", serverStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
      keytool("-exportcert", "-alias", "googleapis", "-keystore", serverStore.toString(), "-storepass", PASSWORD,
          "-file", certificate.toString());
      keytool("-importcert", "-noprompt", "-alias", "googleapis", "-file", certificate.toString(),
          "-keystore", trustStore(dataFolder).toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(serverStore)) {
      keyStore.load(in, PASSWORD.toCharArray());
    }
    return keyStore;
  }

  private static void keytool(String... args) throws Exception {
    String[] command = new String[args.length + 1];
    command[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
    System.arraycopy(args, 0, command, 1, args.length);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (process.waitFor() != 0) {
      throw new IOException("keytool failed: " + output);
    }
  }

  /** Prints the JSON key of a new service account and keeps its public key in the data folder. */
  public static String createKey(Path dataFolder, String clientEmail, String projectId) throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair keyPair = generator.generateKeyPair();
    Files.createDirectories(dataFolder.resolve(ACCOUNTS_FOLDER));
    Files.write(publicKeyFile(dataFolder, clientEmail), keyPair.getPublic().getEncoded());

    ObjectNode key = JSON.createObjectNode();
    key.put("type", "service_account");
    key.put("project_id", projectId);
    key.put("private_key_id", UUID.randomUUID().toString().replace("-", ""));
    key.put("private_key", "-----BEGIN PRIVATE KEY-----\n"
        + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
            .encodeToString(keyPair.getPrivate().getEncoded())
        + "\n-----END PRIVATE KEY-----\n");
    key.put("client_email", clientEmail);
    key.put("client_id", String.valueOf(Math.abs(new SecureRandom().nextLong())));
    key.put("token_uri", "https://oauth2.googleapis.com/token");
    return JSON.writerWithDefaultPrettyPrinter().writeValueAsString(key);
  }

  /** Where the public key of an account is kept. */
  private static Path publicKeyFile(Path dataFolder, String clientEmail) {
    return dataFolder.resolve(ACCOUNTS_FOLDER).resolve(URLEncoder.encode(clientEmail, StandardCharsets.UTF_8));
  }

  private void acceptProxyConnections() {
    while (!proxy.isClosed()) {
      try {
        Socket client = proxy.accept();
        new Thread(() -> tunnel(client)).start();
      } catch (IOException e) {
        // the proxy was closed
      }
    }
  }

  /** Answers a CONNECT and then copies bytes both ways between the client and the HTTPS server. */
  private void tunnel(Socket client) {
    try (Socket clientSocket = client) {
      InputStream in = clientSocket.getInputStream();
      OutputStream out = clientSocket.getOutputStream();
      String requestLine = readLine(in);
      while (!readLine(in).isEmpty()) {
        // the proxy headers are not needed
      }
      if (!requestLine.startsWith("CONNECT ")) {
        out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        return;
      }
      try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
        out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        Thread upload = new Thread(() -> copy(in, upstream));
        upload.start();
        upstream.getInputStream().transferTo(out);
        upload.join();
      }
    } catch (IOException | InterruptedException e) {
      // the connection ended
    }
  }

  private static void copy(InputStream in, Socket upstream) {
    try {
      in.transferTo(upstream.getOutputStream());
      upstream.shutdownOutput();
    } catch (IOException e) {
      // the connection ended
    }
  }

  private static String readLine(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    int c;
    while ((c = in.read()) != -1 && c != '\n') {
      if (c != '\r') {
        line.append((char) c);
      }
    }
    return line.toString();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getRawPath();
      InputStream in = exchange.getRequestBody();
      if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
        in = new GZIPInputStream(in);
      }
      byte[] body = in.readAllBytes();
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      if (path.equals("/token")) {
        token(exchange, new String(body, StandardCharsets.UTF_8));
      } else if (authorization == null || !issuedTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
        sendError(exchange, 401, "Request had invalid authentication credentials.");
      } else if (path.startsWith("/storage/") || path.startsWith("/upload/storage/")
          || path.startsWith("/download/storage/")) {
        storage.handle(exchange, body);
      } else {
        vision.handle(exchange, body);
      }
    } catch (Exception e) {
      sendError(exchange, e instanceof IllegalArgumentException ? 400 : 500, String.valueOf(e));
    } finally {
      exchange.close();
    }
  }

  /** The JWT-bearer grant: a new access token for an assertion signed by a known account. */
  private void token(HttpExchange exchange, String form) throws IOException {
    String[] jwt = parameters(form).getOrDefault("assertion", "").split("\\.");
    String problem = "Invalid JWT Signature.";
    try {
      JsonNode claims = JSON.readTree(Base64.getUrlDecoder().decode(jwt[1]));
      Path publicKeyFile = publicKeyFile(dataFolder, claims.path("iss").asText());
      if (!Files.isRegularFile(publicKeyFile)) {
        problem = "Invalid grant: account not found";
      } else {
        PublicKey publicKey = KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(Files.readAllBytes(publicKeyFile)));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        signature.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
        if (signature.verify(Base64.getUrlDecoder().decode(jwt[2]))) {
          String accessToken = UUID.randomUUID().toString();
          issuedTokens.add(accessToken);
          ObjectNode response = JSON.createObjectNode();
          response.put("access_token", accessToken);
          response.put("expires_in", 3600);
          response.put("token_type", "Bearer");
          send(exchange, 200, response);
          return;
        }
      }
    } catch (Exception e) {
      problem = "Invalid JWT: " + e.getMessage();
    }
    ObjectNode error = JSON.createObjectNode();
    error.put("error", "invalid_grant");
    error.put("error_description", problem);
    send(exchange, 400, error);
  }

  /** The parameters of a query string or a URL-encoded form; none for null. */
  static Map<String, String> parameters(String encoded) {
    Map<String, String> parameters = new HashMap<>();
    if (encoded != null) {
      for (String pair : encoded.split("&")) {
        String[] parts = pair.split("=", 2);
        parameters.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
            parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
      }
    }
    return parameters;
  }

  static void send(HttpExchange exchange, int status, JsonNode json) throws IOException {
    byte[] bytes = JSON.writeValueAsBytes(json);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  /** A Google API error body with its code and message. */
  static void sendError(HttpExchange exchange, int status, String message) throws IOException {
    ObjectNode error = JSON.createObjectNode();
    ObjectNode details = error.putObject("error");
    details.put("code", status);
    details.put("message", message);
    details.putArray("errors").addObject().put("message", message).put("domain", "global")
        .put("reason", status == 404 ? "notFound" : status == 401 ? "authError" : "invalid");
    send(exchange, status, error);
  }
}
