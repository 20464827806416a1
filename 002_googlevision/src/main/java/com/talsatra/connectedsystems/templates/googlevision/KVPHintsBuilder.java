/*
 * Inverts a map from value type to a comma-separated key list into a map from each trimmed key to
 * the value types that name it.
 */
package com.talsatra.connectedsystems.templates.googlevision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KVPHintsBuilder {

  public Map<String, List<String>> transpose(Map<String, String> keysValue) {
    Map<String, List<String>> hints = new HashMap<String, List<String>>();
    keysValue.forEach((valueType, keysStr) -> {
      // Null or empty key strings add nothing; e.g. {DATE: "due, issued", PRICE: "due"} gives
      // due→[DATE, PRICE] and issued→[DATE], with list order following map iteration.
      if (keysStr != null && !keysStr.isEmpty()) {
        String[] keys = keysStr.split(",");
        for (String key : keys) {
          key = key.trim();
          if (hints.containsKey(key)) {
            hints.get(key).add(valueType);
          } else {
            List<String> valueTypes = new ArrayList<String>();
            valueTypes.add(valueType);
            hints.put(key, valueTypes);
          }
        }
      }
    });

    return hints;
  }
}
