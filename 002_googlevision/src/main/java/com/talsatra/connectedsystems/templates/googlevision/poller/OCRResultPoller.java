/*
 * Waits for a Google Vision long-running operation to finish by fetching its status again and
 * again, sleeping between fetches for as long as the algorithm says.
 */
package com.talsatra.connectedsystems.templates.googlevision.poller;

import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.model.Operation;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class OCRResultPoller {

  private final PollerAlgorithm algorithm;

  public OCRResultPoller(PollerAlgorithm algorithm) {
    this.algorithm = algorithm;
  }

  public Operation poll(Operation operation, Vision vision)
      throws IOException, InterruptedException {

    String unformattedOperationName = operation.getName();
    // The name is trimmed so it starts at "operations": "projects/p/operations/7" becomes
    // "operations/7", the form then passed to operations().get.
    String operationName =
        unformattedOperationName.substring(unformattedOperationName.indexOf("operations"));
    operation.setName(operationName);

    while (!Boolean.TRUE.equals(operation.getDone())) {
      // Update the status of the job
      operation = vision.operations().get(operation.getName()).execute();
      // The sleep follows every fetch, including the one that returns done.
      TimeUnit.MILLISECONDS.sleep(algorithm.getSleepTimeMS());
    }
    return operation;
  }
}
