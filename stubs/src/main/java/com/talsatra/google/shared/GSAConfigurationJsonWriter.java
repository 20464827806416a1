/* Stand-in for the maker's shared libraries: only the members that the plug-in calls. */
package com.talsatra.google.shared;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

/** Writes the service-account key for diagnostics, with its private key masked. */
public class GSAConfigurationJsonWriter {
  public String writeToJsonForDiagnostics(GSAConfiguration gsa) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    JsonNode key = gsa.isValid() ? mapper.readTree(gsa.getServiceAccountKey()) : mapper.createObjectNode();
    if (key.has("private_key")) {
      ((ObjectNode) key).put("private_key", "****");
    }
    return mapper.writeValueAsString(key);
  }
}
