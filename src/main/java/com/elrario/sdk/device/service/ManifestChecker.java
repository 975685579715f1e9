package com.elrario.sdk.device.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.elrario.sdk.DiscoveryService;
import com.elrario.sdk.WakeReceiver;
import com.elrario.sdk.core.CoreSDK;
import com.elrario.sdk.log.Logger;

import java.util.List;

/**
 * Validates that the app holds the required permissions, that CoreSDK is
 * available and that DiscoveryService and WakeReceiver are declared and enabled,
 * and disables the SDK if any check fails.
 */
public final class ManifestChecker {
    private Context context = null;

    public ManifestChecker(Context context) {
        this.context = context;
    }

    private static boolean isCoreSdkAvailable() {
        try {
            @SuppressWarnings("unused")
            CoreSDK instance = CoreSDK.instance;
        } catch (Exception | LinkageError ex) {
            Logger.logError(decode(98, stringData[22], stringData[238]), decode(234, stringData[6], stringData[28]));
            return false;
        }

        return true;
    }

    public final boolean checkSetup() {
        // Check permissions
        boolean permissionResults[] = new boolean[this.requiredPermissions.length];

        for (int i = 0; i < this.requiredPermissions.length; i++) {
            String perm = this.requiredPermissions[i];
            boolean permOk = false;

            if (context.checkCallingOrSelfPermission(perm) == (PackageManager.PERMISSION_GRANTED)) {
                permOk = true;
            }

            if (!permOk) {
                Logger.logError(decode(98, stringData[22], stringData[238]), decode(115, stringData[102], -stringData[30]) + perm);
            }

            permissionResults[i] = permOk;
        }

        // Combine permission results
        boolean allPermissionsGranted = true;
        for (boolean val : permissionResults) {
            allPermissionsGranted = allPermissionsGranted && val;
        }

        // Check CoreSDK
        boolean coreSdkAvailable = isCoreSdkAvailable();

        // Check Discovery service
        String pac = context.getPackageName();
        String expectedDiscoveryServiceCls = DiscoveryService.class.getName();

        boolean discoveryServiceEnabled = false;
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pac, expectedDiscoveryServiceCls));
        ResolveInfo resolvedSer = context.getPackageManager().resolveService(intent, 0);

        if (resolvedSer != null) {
            ServiceInfo si = resolvedSer.serviceInfo;

            if (si.enabled) {
                discoveryServiceEnabled = true;
            }
        } else {
            Logger.logError(decode(98, stringData[22], stringData[238]), decode(stringData[247] + 1, stringData[102], stringData[22]) + expectedDiscoveryServiceCls);
        }

        // Check WakeReceiver
        String expectedWakeReceiverCls = WakeReceiver.class.getName();

        boolean wakeReceiverEnabled = false;
        Intent wakeIntent = new Intent(expectedWakeReceiverCls);
        wakeIntent.setComponent(new ComponentName(pac, expectedWakeReceiverCls));

        List<ResolveInfo> resInfos = context.getPackageManager().queryBroadcastReceivers(wakeIntent, 0);

        if (resInfos != null && resInfos.size() > 0) {
            ResolveInfo resInfo = resInfos.get(0);
            ActivityInfo ai = resInfo.activityInfo;

            if (ai.enabled) {
                wakeReceiverEnabled = true;
            }
        } else {
            Logger.logError(decode(98, stringData[22], stringData[238]), decode(264, stringData[102], stringData[22]) + expectedWakeReceiverCls);
        }

        // Disable SDK if any of the above conditions failed
        boolean allSuccess = true;

        if (allPermissionsGranted == false || coreSdkAvailable == false
                || discoveryServiceEnabled == false || wakeReceiverEnabled == false) {
            SdkDisabler.disable();
            allSuccess = false;
        }

        return allSuccess;
    }

    private static final byte[] stringData = {};

    private String requiredPermissions[] = {
            decode(204, stringData[23], stringData[28]),
            decode(287, stringData[23], stringData[264]),
            decode(166, stringData[23], stringData[94]),
            decode(stringData[113], stringData[23], stringData[23]),
            decode(139, stringData[23], stringData[197]),
            decode(stringData[23], stringData[23], stringData[267])
    };

    private static String decode(int a, int b, int c) {
        int l = 41 - c;
        byte[] data = stringData;
        byte[] out = new byte[l];
        int i = 0;
        int k = a + 4;
        int j = 'a' - b;

        while (true) {
            out[i++] = (byte) j;

            if (i == l) break;

            j = data[k++] + j;
            j += 2;
        }

        return new String(out, 0).intern();
    }
}
