/*
 * Handles one scan-results broadcast. It reads the scan results, sorts them strongest signal
 * first, and builds a ScanData from the current connection details plus every result in that
 * order, then passes it to the callback. A failure while reading connection info is only logged
 * and the scan list is still reported; any other failure calls onScanError instead. Either way the
 * receiver then unregisters itself, so each scan needs a new receiver, which
 * PinUtils.startDataCollect supplies.
 */
package fm.soundtracker.proximity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiReceiver extends BroadcastReceiver {

    private WifiManager wifiManager;
    PinUtils.ScanFinished scanFinishedCallback;

    public WifiReceiver(WifiManager mainWifiIn, PinUtils.ScanFinished scanFinishedCallbackIn) {
        super();
        wifiManager = mainWifiIn;
        scanFinishedCallback = scanFinishedCallbackIn;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            List<ScanResult> wifiList = wifiManager.getScanResults();
            //Sort list, strongest signal first
            Collections.sort(wifiList, new Comparator<ScanResult>() {
                @Override
                public int compare(ScanResult lhs, ScanResult rhs) {
                    // level is the signal strength in dBm, where higher is stronger; comparing rhs
                    // to lhs sorts descending, so -40 comes before -70.
                    return Integer.compare(rhs.level, lhs.level);
                }
            });

            ScanData scanData = new ScanData();

            try {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                scanData.setDeviceHardwareID(wifiInfo.getMacAddress());
                // A null or empty BSSID is stored as "".
                scanData.setDeviceNetworkHardwareID(TextUtils.isEmpty(wifiInfo.getBSSID()) ? "" : wifiInfo.getBSSID());
                // Android returns the SSID wrapped in double quotes, so "\"Home\"" becomes Home. A
                // two-character value such as "\"\"" is kept unchanged, and null becomes "".
                String SSID = wifiInfo.getSSID();
                //Strip surrounding quotes from SSID
                if(SSID != null && SSID.length() > 2 && SSID.startsWith("\"") && SSID.endsWith("\""))
                    SSID = SSID.substring(1, SSID.length() - 1);
                else if(SSID == null)
                    SSID = "";
                scanData.setDeviceNetworkWirelessName(SSID);
            }catch(Exception e){
                e.printStackTrace();
            }
            for (int i = 0; i < wifiList.size(); i++) {
                Log.d("PinUtils","PinUtils network ["+i+"] "+wifiList.get(i).toString());
                scanData.addNearbyNetwork(wifiList.get(i).SSID, wifiList.get(i).BSSID);
            }
            scanFinishedCallback.onScanFinished(scanData);
        }catch(Exception e){
            e.printStackTrace();
            scanFinishedCallback.onScanError();
        }
        try {
            // Kept in its own try because unregistering a receiver that is not registered with
            // this context throws IllegalArgumentException.
            context.unregisterReceiver(this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

}
