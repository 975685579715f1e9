/*
 * Collects device, OS, display, carrier, network and root-status facts into a DeviceConfig through
 * getDeviceConfig. Most helpers read Build constants or query a system service from the given
 * Context on each call. Display and carrier values are read once and then held in static fields
 * for the rest of the process. The nested Root checks may start external processes and wait on
 * them, so building a config can take as long as those commands run.
 */
package fm.soundtracker.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import fm.soundtracker.data.DeviceConfig;

import java.io.File;

public final class DataCollector {

    /**
     * Per-process caches, filled on first use by their getters. Null means not read yet, so if a
     * service returns null it is simply asked again on the next call.
     */
    private static String mDisplayDensity;
    private static String mNetworkOperatorName;
    private static String mNetworkOperatorMccMnc;
    private static String TAG = "DataCollector";

    private DataCollector() {
    }

    private static final String getPlatform() {
        return "Android";
    }

    private static final String getOperatingSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    private enum NetworkType {
        NETWORK_OFFLINE, NETWORK_WIFI, NETWORK_3G, NETWORK_UNKNOWN;
    }

    /**
     * Checks Wi-Fi before mobile, so a device with both connected reports NETWORK_WIFI. Any other
     * connected active network, such as Ethernet, gives NETWORK_UNKNOWN, and no connected network
     * gives NETWORK_OFFLINE. The result is never cached.
     */
    private static NetworkType getNetworkType(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkType mNetworkType = null;
        if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
                && conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
            mNetworkType = NetworkType.NETWORK_WIFI;
        } else if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
                && conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) {
            mNetworkType = NetworkType.NETWORK_3G;
        } else {
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                mNetworkType = NetworkType.NETWORK_UNKNOWN;
            } else {
                mNetworkType = NetworkType.NETWORK_OFFLINE;
            }
        }
        return mNetworkType;
    }

    private boolean isAvailable(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        return netInfo != null && netInfo.isAvailable();
    }

    private boolean isConnected(Context context) {
        // Any link other than offline counts as connected, including the NETWORK_UNKNOWN case.
        return (getNetworkType(context) != NetworkType.NETWORK_OFFLINE);
    }

    /**
     * Reports the default display's horizontal dots per inch as text from Float.toString, so 320f
     * is stored as "320.0". The first result is kept, so later calls ignore the Context passed in.
     */
    private static final String getDisplayDensity(Context context) {
        if (null == mDisplayDensity) {
            DisplayMetrics mDisplayMetrics = new DisplayMetrics();
            WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display mDisplay = mWindowManager.getDefaultDisplay();
            mDisplay.getMetrics(mDisplayMetrics);
            mDisplayDensity = Float.toString(mDisplayMetrics.xdpi);
        }
        return mDisplayDensity;
    }

    private static final String getNetworkOperatorName(Context context) {
        if (null == mNetworkOperatorName) {
            TelephonyManager mTelephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            mNetworkOperatorName = mTelephonyManager.getNetworkOperatorName();
        }
        return mNetworkOperatorName;
    }

    /**
     * getNetworkOperator gives the carrier's MCC and MNC as one digit string, which the two
     * helpers below split after the third character.
     */
    private static final String getNetworkOperatorMccMnc(Context context) {
        if (null == mNetworkOperatorMccMnc) {
            TelephonyManager mTelephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            mNetworkOperatorMccMnc = mTelephonyManager.getNetworkOperator();
        }
        return mNetworkOperatorMccMnc;
    }

    /**
     * Returns the first three characters, so "310260" gives "310". A null value, or one shorter
     * than three such as "", gives an empty string instead of throwing.
     */
    private static final String getNetworkOperatorMcc(Context context) {
        String mcc = getNetworkOperatorMccMnc(context);
        if (null == mcc) {
            return "";
        }
        if (mcc.length() < 3) {
            return "";
        }
        return mcc.substring(0, 3);
    }

    /**
     * Returns everything after the third character, so "310260" gives "260" and a value of exactly
     * three characters gives "". Null or anything shorter than three also gives "".
     */
    private static final String getNetworkOperatorMnc(Context context) {
        String mnc = getNetworkOperatorMccMnc(context);
        if (null == mnc) {
            return "";
        }
        if (mnc.length() < 3) {
            return "";
        }
        return mnc.substring(3);
    }

    private static final String getModel() {
        return android.os.Build.MODEL;
    }

    private static final String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * Prints the same fields as getDeviceConfig, minus the user-agent string, to standard output.
     * It runs the root check and a fresh network query each time.
     */
    private static final void printDeviceData(Context context) {
        System.out.println("***********************");
        System.out.println("Brand: " + getManufacturer());
        System.out.println("Model: " + getModel());
        System.out.println("Platform: " + getPlatform());
        System.out.println("OS version: " + getOperatingSystemVersion());
        System.out.println("Density: " + getDisplayDensity(context));
        System.out.println("Network Operator Name: " + getNetworkOperatorName(context));
        System.out.println("Network Operator MCC: " + getNetworkOperatorMcc(context));
        System.out.println("Network Operator MNC: " + getNetworkOperatorMnc(context));
        System.out.println("Rooted: " + getIsDeviceRooted());
        System.out.println("Wifi: " + getIsDeviceConnectedViaWifi(context));
        System.out.println("***********************");
    }

    /**
     * Builds a user-agent style string of the form name/appVersion (Android release; manufacturer
     * model; fixed build tag). The app version comes from the package manager on each call.
     */
    private static final String getWebViewUAS(Context context) {
        StringBuffer sb = new StringBuffer();
        sb.append("SoundayMusic/");
        sb.append(getAppVersion(context));
        sb.append(" (Android ");
        sb.append(getOperatingSystemVersion());
        sb.append("; ");
        sb.append(getManufacturer());
        sb.append(" ");
        sb.append(getModel());
        sb.append("; BUILD/10000)");
        return sb.toString();
    }

    /**
     * Returns "true" or "false" as text, the form stored in the DeviceConfig field, and queries
     * the network afresh on each call.
     */
    private static String getIsDeviceConnectedViaWifi(Context context) {
        return getNetworkType(context) == NetworkType.NETWORK_WIFI ? "true" : "false";
    }

    /**
     * Reads versionName of this app's own package; flag 0 asks for no extra data. A lookup failure
     * yields "Version Unknown". A null versionName is returned as null, which StringBuffer.append
     * writes as "null".
     */
    private static final String getAppVersion(Context context) {
        String app_version;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            app_version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            app_version = "Version Unknown";
        }
        return app_version;
    }

    /**
     * @return "true" if the device looks rooted, "false" otherwise
     */
    private static String getIsDeviceRooted() {
        return Root.isDeviceRooted() ? "true" : "false";
    }

    /**
     * A single, static method used to get the properties of a device
     *
     * @param context
     *
     * @return an instance of DeviceConfig filled with the device properties
     */
    public static DeviceConfig getDeviceConfig(Context context) {
        // Fills a new DeviceConfig on every call. Only the density and carrier values come from
        // the static caches, so network type and root status reflect the moment of the call.
        DeviceConfig device = new DeviceConfig();
        device.brand = getManufacturer();
        device.model = getModel();
        device.platform = getPlatform();
        device.os_version = getOperatingSystemVersion();
        device.density = getDisplayDensity(context);
        device.network_operator_name = getNetworkOperatorName(context);
        device.network_operator_mcc = getNetworkOperatorMcc(context);
        device.network_operator_mnc = getNetworkOperatorMnc(context);
        device.uas = getWebViewUAS(context);
        // This step may spawn up to three processes and wait for each one, so it can be the
        // slowest part of the method.
        device.rooted = getIsDeviceRooted();
        device.connectedviawifi = getIsDeviceConnectedViaWifi(context);
        return device;
    }

    /**
     * A <code>static</code> inner class to check device's root status
     */
    public static class Root {

        /**
         * Checks if device is rooted by combining all root detection methods
         *
         * @return true if device has root access, false otherwise
         */
        public static boolean isDeviceRooted() {
            // The || stops evaluation at the first positive check, so the process-spawning check
            // runs only when the build-tag and file checks both find nothing.
            return (checkRootMethod1() || checkRootMethod2() || checkRootMethod3());
        }

        /**
         * @return true if the phone has been ROOTED, false otherwise
         */
        private static boolean checkRootMethod1() {
            String buildTags = Build.TAGS;
            // Build.TAGS contains "test-keys" on builds signed with test keys instead of release
            // keys. A null tag string counts as not rooted here.
            return buildTags != null && buildTags.contains("test-keys");
        }

        /**
         * @return true if the phone has been ROOTED, false otherwise
         */
        private static boolean checkRootMethod2() {
            boolean rooted = false;
            // Any exception from the file probe, such as a SecurityException, is ignored and
            // leaves the result false.
            try {
                File superUserPath = new File("/system/app/Superuser.apk");
                rooted = superUserPath.exists();
            } catch (Exception ex) {
                // Ignore
            }
            return rooted;
        }

        /**
         * @return true if the phone has been ROOTED, false otherwise
         */
        private static boolean checkRootMethod3() {
            // Tries two fixed paths to which, then the bare command name. Each counts as a hit
            // only when it exits with status 0.
            return canExecuteCommand("/system/xbin/which su") || canExecuteCommand("/system/bin/which su")
                    || canExecuteCommand("which su");
        }

        /**
         * Check if we can execute the following command
         *
         * @param command
         *            the command
         *
         * @return true if the phone has been ROOTED, false otherwise
         */
        private static boolean canExecuteCommand(String command) {
            // Success means the process started and exited with status 0. An IOException for a
            // missing program, or an interrupted wait, is caught and reported as false.
            boolean executedSuccesfully;
            try {
                Process process = Runtime.getRuntime().exec(command);
                try {
                    executedSuccesfully = process.waitFor() == 0;
                } finally {
                    // destroy runs in finally, so the child process is released even if waitFor
                    // throws.
                    process.destroy();
                }
            } catch (Exception e) {
                executedSuccesfully = false;
            }
            return executedSuccesfully;
        }
    }

}
