/*
 * Produces a sequence of long IDs, starting from a SecureRandom seed, where each value comes from
 * the previous value and the clock.
 */
package com.zalnetra.control.firewall.base.datamanager;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

public final class UIDGenerator {
  private long uid;

  UIDGenerator() {
    uid = ByteBuffer.wrap(new SecureRandom().generateSeed(8)).getLong();
  }

  long next() {
    uid = uid * 0x5DEECE66DL + 0xB + System.currentTimeMillis();
    return uid;
  }
}
