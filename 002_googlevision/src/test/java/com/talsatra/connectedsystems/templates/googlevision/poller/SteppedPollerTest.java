/*
 * Asserts that successive getSleepTimeMS calls on one SteppedPoller return 2000 ms eight times,
 * then 5000 ms six times, then 10000 ms.
 */
package com.talsatra.connectedsystems.templates.googlevision.poller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SteppedPollerTest {
  @Test
  void sleepsLengthenInSteps() {
    SteppedPoller poller = new SteppedPoller();
    long total = 0;
    for (int call = 1; call <= 14; call++) {
      long sleep = poller.getSleepTimeMS();
      assertEquals(call <= 8 ? 2000 : 5000, sleep);
      total += sleep;
    }
    // Eight calls at 2000 plus six at 5000 give 16000 + 30000 = 46000.
    assertEquals(46000, total);
    assertEquals(10000, poller.getSleepTimeMS());
  }
}
