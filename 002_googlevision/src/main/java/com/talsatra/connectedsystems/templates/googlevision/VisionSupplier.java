/*
 * Functional supplier of a Vision client whose creation may throw IOException.
 */
package com.talsatra.connectedsystems.templates.googlevision;

import com.google.api.services.vision.v1.Vision;

import java.io.IOException;

@FunctionalInterface
public interface VisionSupplier {
  Vision get() throws IOException;
}
