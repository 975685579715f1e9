/*
 * Holds one Wi-Fi scan snapshot: the device's own hardware ID, the hardware ID and wireless name
 * of the network it is connected to, and the nearby networks in the order they were added.
 * WifiReceiver fills it in and passes it to ScanFinished.onScanFinished.
 */
package fm.soundtracker.proximity;

import java.util.ArrayList;

public class ScanData {

    private String deviceHardwareID;
    private String deviceNetworkHardwareID;
    private String deviceNetworkWirelessName;
    private ArrayList<NearbyNetwork> nearbyNetworks;

    public ScanData() {
        nearbyNetworks = new ArrayList<>();
    }

    /**
     * Non-static inner class, so each entry is tied to the ScanData that created it; its fields
     * are public and unchecked.
     */
    public class NearbyNetwork {
        public String wirelessName;
        public String wirelessHardwareID;
    }


    public String getDeviceHardwareID() {
        return deviceHardwareID;
    }

    public void setDeviceHardwareID(String deviceHardwareID) {
        this.deviceHardwareID = deviceHardwareID;
    }

    public String getDeviceNetworkWirelessName() {
        return deviceNetworkWirelessName;
    }

    public void setDeviceNetworkWirelessName(String deviceNetworkWirelessName) {
        this.deviceNetworkWirelessName = deviceNetworkWirelessName;
    }

    public String getDeviceNetworkHardwareID() {
        return deviceNetworkHardwareID;
    }

    public void setDeviceNetworkHardwareID(String deviceNetworkHardwareID) {
        this.deviceNetworkHardwareID = deviceNetworkHardwareID;
    }

    /**
     * Re-creates the list if it is null. Duplicates and null names or IDs are stored as given, and
     * callers see entries in insertion order.
     */
    public void addNearbyNetwork(String wirelessName, String wirelessHardwareID) {
        if (nearbyNetworks == null) {
            nearbyNetworks = new ArrayList<>();
        }
        NearbyNetwork nearbyNetwork = new NearbyNetwork();
        nearbyNetwork.wirelessHardwareID = wirelessHardwareID;
        nearbyNetwork.wirelessName = wirelessName;
        nearbyNetworks.add(nearbyNetwork);
    }

    public ArrayList<NearbyNetwork> getNearbyNetworks() {
        return nearbyNetworks;
    }
}
