package com.elrario.sdk.discovery;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network utils class to check network status.
 */
public final class NetworkUtils {
  /** Encoded data for the connectivity service name. */
  private static final byte[] ENCODED = {};

  /**
   * Checks if we are currently connected to the network.
   * @param context Application context.
   * @return True if we have network access.
   */
  public static boolean isNetworkConnected(Context context) {
    boolean connected = false;
    // Decode the system service name.
    byte[] serviceName = new byte[12];
    int index = 3;
    int value = 99;
    int pos = 0;
    while (true) {
      index++;
      serviceName[pos++] = (byte) value;
      if (pos == 12) {
        break;
      }
      value = ENCODED[index] + value + 2;
    }
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
        new String(serviceName, 0).intern());
    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
    if (null != networkInfo && networkInfo.isConnected()) {
      connected = true;
    }
    return connected;
  }
}
