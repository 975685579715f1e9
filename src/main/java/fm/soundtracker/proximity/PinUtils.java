/*
 * Starts a Wi-Fi scan and hands its results to a ScanFinished callback. startDataCollect looks up
 * the WifiManager once and keeps it in a static field, registers a fresh WifiReceiver for the
 * scan-results broadcast, then starts the scan. A null context or callback makes it do nothing.
 */
package fm.soundtracker.proximity;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

public class PinUtils {

    private static WifiManager wifiManager;
    private static WifiReceiver wifiReceiver;

    public static final int MAX_RESULTS = 4;

    public abstract static class ScanFinished{
        public abstract void onScanFinished(ScanData data);

        public abstract void onScanError();
    }
    public static void startDataCollect(Context contextIn, ScanFinished scanFinishedCallbackIn){

        if(contextIn != null && scanFinishedCallbackIn != null){
            if(wifiManager == null){
                wifiManager = (WifiManager)contextIn.getSystemService(Context.WIFI_SERVICE);
            }
            // Each call stores a new receiver and registers it before startScan, so it is already
            // listening when the results broadcast arrives.
            wifiReceiver =  new WifiReceiver(wifiManager,scanFinishedCallbackIn);
            contextIn.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            wifiManager.startScan();
        }
    }
}
