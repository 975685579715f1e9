package com.elrario.sdk.discovery;

import com.elrario.sdk.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Helper class used to periodically log the names of running threads.
 */
public final class ThreadDumper extends Thread {
  /** Encoded string data used by {@link #decode(int, int, int)}. */
  private static final byte[] ENCODED = {};
  /** Mask source used when decoding strings. */
  private static int seed = 123;
  /** Single instance of the class. */
  public static final ThreadDumper instance = new ThreadDumper();

  /** Dump interval passed to the sleep helper. */
  private static final int DUMP_FREQUENCY_SECONDS = 60;
  /** Indicates whether or not the monitor has been started. */
  private boolean started = false;

  /**
   * Private constructor used to enforce singleton pattern.
   */
  private ThreadDumper() {
    super(decode(ENCODED[25], ENCODED[25] | 6, 38));
  }
  
  /**
   * Starts the monitor.
   */
  public final void startMonitor() {
    if (!started) {
      started = true;
      start();
    }
  }

  @Override
  public final void run() {
    for (;;) {
      SdkHelper.sleepSeconds(DUMP_FREQUENCY_SECONDS);
      int key = ENCODED[21] - 1;
      Logger.debug(decode(key, key, key | 0x20), toString());
    }
  }
  
  @Override
  public final String toString() {
    List<String> threads = collectThreadNames();
    StringBuffer list = new StringBuffer();
    for (String thread : threads) {
      int mask = seed & 0x15;
      list.append(thread + decode(ENCODED[23], mask, mask | 0x42));
    }
    int size = threads.size();
    return size + decode(ENCODED[7], ENCODED[7] | 0xf, seed & 0x1d7) + list.toString();
  }
  
  /**
   * Returns thread names for all threads outside an excluded thread group.
   * @return Thread names for all threads we could collect, otherwise an empty list.
   */
  private static ArrayList<String> collectThreadNames() {
    ArrayList<String> result = null;
    try {
      Set<Thread> threads = Thread.getAllStackTraces().keySet();
      result = new ArrayList<String>();
      for (Thread thread : threads) {
        if (!decode(-ENCODED[22], ENCODED[7], ENCODED[7]).equals(thread.getThreadGroup().getName())) {
          result.add(thread.getName());
        }
      }
    } catch (Exception exception) {
      result = new ArrayList<String>();
    }
    return result;
  }

  /**
   * Decodes a string from the encoded data.
   * @param length Base of the string length.
   * @param offset Offset into the encoded data.
   * @param start Base of the first character.
   * @return Decoded, interned string.
   */
  private static String decode(int length, int offset, int start) {
    int index = 21 - offset;
    int value = 115 - start;
    int size = length + 1;
    byte[] data = ENCODED;
    int pos = -1;
    byte[] chars = new byte[size];
    int last = size - 1;
    while (true) {
      pos++;
      chars[pos] = (byte) value;
      if (pos == last) {
        return new String(chars, 0).intern();
      }
      byte next = data[index];
      index++;
      value = value + next - 1;
    }
  }
}
