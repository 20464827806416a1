/*
 * Declares one method, asMap, for types that expose themselves as a key-value map.
 */
package com.talsatra.connectedsystems.templates.googlevision;

import java.util.Map;

public interface Mappable<K,V> {
    public Map<K,V> asMap();
}
