/*
 * Binds the shared service-account connected system to the Google Vision connection tester; the
 * no-argument constructor builds a default tester, while the other accepts one, for example a test
 * double.
 */
package com.talsatra.connectedsystems.templates.googlevision;

import com.talsatra.google.shared.GoogleServiceAccountConnectedSystem;
import com.google.common.annotations.VisibleForTesting;

/** Connected System for the Google Vision API template. */
public class GoogleVisionConnectedSystem extends GoogleServiceAccountConnectedSystem  {
  public GoogleVisionConnectedSystem() {
    super(new GoogleVisionConnectionTester());
  }

  @VisibleForTesting
  public GoogleVisionConnectedSystem(GoogleVisionConnectionTester connectionTester) {
    super(connectionTester);
  }
}
