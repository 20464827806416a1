package com.talsatra.connectedsystems.templates.googlevision.poller;

/**
 * Supplies the delay between successive status checks of a long-running operation.
 */
interface PollerAlgorithm {

  /**
   * Gets the amount of time in milliseconds to sleep before calling the Google Vision Operations API again
   */
  long getSleepTimeMS();
}
