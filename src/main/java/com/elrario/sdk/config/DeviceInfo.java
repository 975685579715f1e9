package com.elrario.sdk.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import com.elrario.sdk.device.service.AdIdClient;
import com.elrario.sdk.log.Logger;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class DeviceInfo {

    public String appId = "", platform = "", osRelease = "", device = "", sdkLevel = "", model = "", product = ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
    public String packageName = "", appVersion = "", androidId = "", adId = "", adTrackingLimited = ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    public String timezoneOffset = "", language = ""; //$NON-NLS-1$ //$NON-NLS-2$
    public String json = ""; //$NON-NLS-1$

    public void initialize(String appId, Context context) {
        this.appId = appId;
        this.platform = decode(stringTable[66], stringTable[16], stringTable[63]);
        this.osRelease = Build.VERSION.RELEASE;
        this.device = Build.DEVICE + ""; //$NON-NLS-1$
        this.sdkLevel = Build.VERSION.SDK_INT + ""; //$NON-NLS-1$
        this.model = Build.MODEL + ""; //$NON-NLS-1$
        this.product = Build.PRODUCT + ""; //$NON-NLS-1$
        this.timezoneOffset = Integer.toString((TimeZone.getDefault().getOffset(new Date().getTime()) / (1000 * 60 * 60)));
        this.language = Locale.getDefault().getLanguage();

        this.packageName = context.getPackageName();

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            this.appVersion = pInfo.versionName;
        } catch (Throwable e) {
            this.appVersion = decode(106, stringTable[125] - 1, stringTable[63]);
        }

        String androidId = decode(112, stringTable[34], stringTable[14]);
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), decode(51, stringTable[16], stringTable[82]));
        } catch (Exception e) {
            Logger.logException(decode(143, stringTable[5], stringTable[82]), e);
        }
        this.androidId = androidId;
    }

    public void parseJson(String json) {
        this.json = json;

        try {
            JSONObject jo = new JSONObject(json);

            this.osRelease = (String) jo.get(decode(94, stringTable[96] + 1, stringTable[16]));
            this.platform = (String) jo.get(decode(92, stringTable[96] + 1, stringTable[16]));
            this.model = (String) jo.get(decode(stringTable[63], stringTable[7], stringTable[16]));
            this.sdkLevel = (String) jo.get(decode(67, 33, stringTable[37]));
            this.device = (String) jo.get(decode(stringTable[25] - 1, stringTable[4], stringTable[37]));
            this.product = (String) jo.get(decode(stringTable[125] - 1, stringTable[4], stringTable[66]));
            this.packageName = (String) jo.get(decode(stringTable[18], stringTable[16], stringTable[12]));
            this.appVersion = (String) jo.get(decode(stringTable[14] - 1, stringTable[16], stringTable[12]));
            this.androidId = (String) jo.get(decode(98, stringTable[7], stringTable[10]));
            this.timezoneOffset = (String) jo.get(decode(60, stringTable[148], stringTable[156]));
            this.language = (String) jo.get(decode(seed & 0x3ec, 30, stringTable[156]));
            this.appId = (String) jo.get(decode(78, -stringTable[134], stringTable[16]));
            this.adId = (String) jo.get(decode(80, stringTable[16], stringTable[66]));
            this.adTrackingLimited = (String) jo.get(decode(115, 30, stringTable[19]));

        } catch (Exception e) {
            Logger.logExceptionWithTag(decode(143, stringTable[5], stringTable[82]), json, e);
        }
    }

    public JSONObject toJson() {
        JSONObject jo;
        try {
            jo = new JSONObject();
            jo.put(decode(94, stringTable[96] + 1, stringTable[16]), this.osRelease);
            jo.put(decode(92, stringTable[96] + 1, stringTable[16]), this.platform);
            jo.put(decode(stringTable[63], stringTable[7], stringTable[16]), this.model);
            jo.put(decode(67, 33, stringTable[37]), this.sdkLevel);
            jo.put(decode(stringTable[25] - 1, stringTable[4], stringTable[37]), this.device);
            jo.put(decode(stringTable[125] - 1, stringTable[4], stringTable[66]), this.product);
            jo.put(decode(stringTable[18], stringTable[16], stringTable[12]), this.packageName);
            jo.put(decode(stringTable[14] - 1, stringTable[16], stringTable[12]), this.appVersion);
            jo.put(decode(98, stringTable[7], stringTable[10]), this.androidId);
            jo.put(decode(60, stringTable[148], stringTable[156]), this.timezoneOffset);
            jo.put(decode(seed & 0x3ec, 30, stringTable[156]), this.language);
            jo.put(decode(78, -stringTable[134], stringTable[16]), this.appId);
            jo.put(decode(80, stringTable[16], stringTable[66]), this.adId);
            jo.put(decode(115, 30, stringTable[19]), this.adTrackingLimited);
        } catch (Exception e) {
            jo = null;
        }

        return jo;
    }

    public void setAdIdInfo(AdIdClient.AdIdInfo adIdInfo) {
        if (adIdInfo != null) {
            this.adId = adIdInfo.adId;
            this.adTrackingLimited = adIdInfo.limitAdTracking + ""; //$NON-NLS-1$
        } else {
            this.adId = decode(96, stringTable[19], stringTable[16]);
            this.adTrackingLimited = decode(96, stringTable[19], stringTable[16]);
        }
    }

    public String toJsonString() {
        JSONObject jo = toJson();
        if (jo != null)
            this.json = jo.toString();
        else
            this.json = decode(stringTable[148], stringTable[135] - 1, stringTable[4]);

        return this.json;
    }

    // #region Code obfuscator
    private static final byte[] stringTable = {};
    private static int seed = 154;

    // Rebuilds a string from running offsets in the table.
    private static String decode(int indexA, int indexB, int indexC) {
        byte[] buffer = new byte[(22 - indexC)];
        int value = 78 + indexB;
        int j = indexA + 4;
        for (int i = 0; ; i++) {
            buffer[i] = (byte) value;
            j++;
            if (i == buffer.length - 1)
                return new String(buffer, 0).intern();
            value += stringTable[j] - 5;
        }
    }
    // #endregion
}
