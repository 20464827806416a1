package com.talsatra.connectedsystems.templates.googlevision.poller;

/**
 * Keeps a count of calls, so each poll run needs its own instance.
 */
public class SteppedPoller implements PollerAlgorithm {

  static final int FIRST_STEP_BOUNDARY = 8;
  static final int SECOND_STEP_BOUNDARY = 14;

  private int callCount = 0;

  /**
   * Sleeps for:
   *  * (FIRST_STEP_BOUNDARY) calls: 2 seconds
   *  * (SECOND_STEP_BOUNDARY - FIRST_STEP_BOUNDARY) calls: 5 seconds
   *  * (last calls): 10 seconds.
   *
   *  This Poller does not have an upper boundary. Is it on the timeout logic to stop entire context from running
   *  beyond a particular threshold
   */
  @Override
  public long getSleepTimeMS() {
    // Calls 1 to 8 wait 2 s, calls 9 to 14 wait 5 s, and every later call waits 10 s. The first 14
    // calls therefore take 8×2 + 6×5 = 46 s in total.
    if (callCount < FIRST_STEP_BOUNDARY) {
      callCount += 1;
      return 2000;
    } else if (callCount < SECOND_STEP_BOUNDARY) {
      callCount += 1;
      return 5000;
    } else {
      callCount += 1;
      return 10000;
    }
  }
}
