package com.elrario.sdk.device.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.elrario.sdk.config.MatchState;
import com.elrario.sdk.config.SdkSettings;
import com.elrario.sdk.log.Logger;

public final class NetworkInfoCollector {

    private Context mContext = null;

    public NetworkInfoCollector(Context context) {
        this.mContext = context;
    }

    @SuppressLint("DefaultLocale")
    public MatchState collect() {
        MatchState matchState = SdkSettings.INSTANCE.getMatchState();

        Intent noiseIntent = mContext.registerReceiver(null, new IntentFilter(decode(30, stringTable[170], 144)));
        int blockedType = noiseIntent.getIntExtra(decode(stringTable[68] + 1, stringTable[68] + 1 - 5, stringTable[21]), -1);
        matchState.blocked = (blockedType == 1 || blockedType == 2);
        int noisyLevel = noiseIntent.getIntExtra(decode(stringTable[130], stringTable[130] + 1, seed + 4), -1);
        int maxSteps = noiseIntent.getIntExtra(decode(48, stringTable[130] + 1, 172), -1);

        if (noisyLevel >= 0 && maxSteps > 0)
            matchState.confidence = 100 * (noisyLevel / (float) maxSteps);
        else
            matchState.confidence = 0;

        try {
            WifiManager wifiManager = (WifiManager) this.mContext.getSystemService(decode(stringTable[46] + 1, stringTable[68] - 1, 61));
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            ConnectivityManager conManager = (ConnectivityManager) this.mContext.getSystemService(decode(stringTable[98] - 1, stringTable[110], seed));
            NetworkInfo ni = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            android.net.wifi.WifiInfo info = ((android.net.wifi.WifiManager) mContext.getSystemService(decode(stringTable[46] + 1, stringTable[68] - 1, 61))).getConnectionInfo();
            int rssi = info.getRssi();
            int percent = rssi <= -100 ? 0 : rssi >= -55 ? 100 : (int) (100 * (rssi + 100) / 45f);
            matchState.matchCount = percent;
            matchState.matched = ni.isConnected();
            if (matchState.matched) {
                matchState.setContentId(wifiInfo.getBSSID());
                matchState.setContentUrl(wifiInfo.getSSID());
            } else {
                matchState.setContentId("");
                matchState.setContentUrl("");
            }

            NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
            matchState.verified = (networkInfo != null && networkInfo.isConnected());
        } catch (Exception e) {
            Logger.debug(decode(stringTable[107], stringTable[107] | 0x1c, 78),
                    decode(stringTable[16], stringTable[21], stringTable[21] | 0x2e));
            Logger.logException(decode(stringTable[107], stringTable[107] | 0x1c, 78), e);
        }

        Logger.trace(decode(stringTable[107], stringTable[107] | 0x1c, 78), decode(stringTable[23], stringTable[2], -stringTable[38]) + matchState.blocked);
        Logger.trace(decode(stringTable[107], stringTable[107] | 0x1c, 78), decode(31, stringTable[98], 157) + matchState.confidence);
        Logger.trace(decode(stringTable[107], stringTable[107] | 0x1c, 78), decode(stringTable[170], stringTable[170] | 0x20, (stringTable[170] | 0x20) | 0x10) + matchState.getContentId());
        Logger.trace(decode(stringTable[107], stringTable[107] | 0x1c, 78), decode(stringTable[21], stringTable[21] | 0x1f, 108) + matchState.matched);
        Logger.trace(decode(stringTable[107], stringTable[107] | 0x1c, 78), decode(stringTable[43], stringTable[110], 168) + matchState.matchCount);

        return matchState;
    }

    // #region Code obfuscator
    private static final byte[] stringTable = {};
    private static int seed = 89;

    // Rebuilds a string from running offsets in the table.
    private static String decode(int indexA, int indexB, int indexC) {
        byte[] buffer = new byte[(47 - indexB)];
        int value = indexA + 67;
        for (int i = 0, j = (176 - indexC); ; i++) {
            buffer[i] = (byte) value;
            if (i + 1 == buffer.length)
                return new String(buffer, 0).intern();
            value += stringTable[j++];
        }
    }
    // #endregion
}
