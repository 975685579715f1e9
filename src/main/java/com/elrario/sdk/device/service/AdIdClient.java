package com.elrario.sdk.device.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.elrario.sdk.log.Logger;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

public final class AdIdClient extends Thread {

    public static final class AdIdInfo {
        private static final byte[] labelTable = {};
        public final String adId;
        public final boolean limitAdTracking;

        AdIdInfo(String adId, boolean limitAdTracking) {
            this.adId = adId;
            this.limitAdTracking = limitAdTracking;
        }

        @Override
        public String toString() {
            return decodeLabel(labelTable[23], labelTable[23], labelTable[23]).intern() + this.adId
                    + decodeLabel(labelTable[8], labelTable[8], labelTable[8]).intern() + this.limitAdTracking;
        }

        // Rebuilds a label of toString() from running offsets in the table.
        private static String decodeLabel(int indexA, int indexB, int indexC) {
            byte[] buffer = new byte[(24 - indexB * 2)];
            int value = indexA * 33 + 32;
            int j = indexC * 23 + 4;
            for (int i = 0; ; i++) {
                buffer[i] = (byte) value;
                if (i == buffer.length - 1)
                    return new String(buffer, 0);
                value = value - labelTable[j++] + 11;
            }
        }
    }

    private Context mContext = null;
    private AdIdInfo mAdIdInfo = null;

    public AdIdClient(Context context) {
        super(decode(stringTable[22], stringTable[22] | 0x58, stringTable[84]));
        this.mContext = context;
    }

    public AdIdInfo getAdIdInfo() {
        return mAdIdInfo;
    }

    @Override
    public void run() {
        mAdIdInfo = null;
        try {
            this.mAdIdInfo = queryAdId(this.mContext);
        } catch (Exception e) {
            Logger.warn(decode(stringTable[22], stringTable[22], stringTable[22] | 0x26),
                    decode(stringTable[23], stringTable[77], stringTable[4] - 1));
        }
    }

    private AdIdInfo queryAdId(Context context) throws Exception {
        try {
            context.getPackageManager().getPackageInfo(decode(stringTable[6] - 1, (stringTable[6] - 1) | 0x1c, stringTable[110]), 0);
        } catch (Exception e) {
            return null;
        }
        ServiceConnector serviceConnector = new ServiceConnector();
        Intent intent = new Intent(decode(stringTable[6] - 1, stringTable[56], stringTable[22]));
        intent.setPackage(decode(stringTable[6] - 1, mask | 0x64, (mask | 0x64) & 0x1f));
        if (context.bindService(intent, serviceConnector, 1)) {
            try {
                AdIdProxy adIdProxy = new AdIdProxy(serviceConnector.awaitBinder());
                String adId = adIdProxy.getAdId();
                boolean augment = adIdProxy.isLimitAdTrackingEnabled(true);
                return new AdIdInfo(adId, augment);
            } finally {
                context.unbindService(serviceConnector);
            }
        }
        throw new IOException(decode(stringTable[10], 97, stringTable[29]));
    }

    final class ServiceConnector implements ServiceConnection {
        private boolean connected;
        private final LinkedBlockingQueue<IBinder> binderQueue;

        private ServiceConnector() {
            this.connected = false;
            this.binderQueue = new LinkedBlockingQueue<IBinder>(1);
        }

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            try {
                this.binderQueue.put(service);
            } catch (InterruptedException interruptedException) {
                /* Swallow this. */
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
        }

        public final IBinder awaitBinder() throws InterruptedException {
            if (this.connected)
                throw new IllegalStateException();
            this.connected = true;
            return this.binderQueue.take();
        }
    }

    static final class AdIdProxy implements IInterface {
        private static final byte[] tokenTable = {};
        private IBinder remote;

        public AdIdProxy(IBinder pRemote) {
            this.remote = pRemote;
        }

        @Override
        public IBinder asBinder() {
            return this.remote;
        }

        public String getAdId() throws RemoteException {
            Parcel parcels = Parcel.obtain();
            Parcel parcelsReply = Parcel.obtain();
            String id = null;
            try {
                parcels.writeInterfaceToken(decodeToken(tokenTable[20], tokenTable[19], tokenTable[20]).intern());
                this.remote.transact(1, parcels, parcelsReply, 0);
                parcelsReply.readException();
                id = parcelsReply.readString();
            } finally {
                parcelsReply.recycle();
                parcels.recycle();
            }
            return id;
        }

        public boolean isLimitAdTrackingEnabled(boolean paramBoolean) throws RemoteException {
            Parcel parcels = Parcel.obtain();
            Parcel parcelsReply = Parcel.obtain();
            boolean limitAdTrackingEnabled = false;
            try {
                parcels.writeInterfaceToken(decodeToken(tokenTable[20], tokenTable[19], tokenTable[20]).intern());
                parcels.writeInt(1);
                this.remote.transact(2, parcels, parcelsReply, 0);
                parcelsReply.readException();
                int i = parcelsReply.readInt();
                if (i != 0) {
                    limitAdTrackingEnabled = true;
                }
            } finally {
                parcelsReply.recycle();
                parcels.recycle();
            }
            return limitAdTrackingEnabled;
        }

        // Rebuilds the interface token from running offsets in the table.
        private static String decodeToken(int indexA, int indexB, int indexC) {
            byte[] buffer = new byte[(indexA * 3 + 68)];
            int j = indexB + 4;
            int value = 99 - indexC * 4;
            for (int i = 0; ; i++) {
                j++;
                buffer[i] = (byte) value;
                if (i == buffer.length - 1)
                    return new String(buffer, 0);
                value += tokenTable[j] - 5;
            }
        }
    }

    // #region Code obfuscator
    private static final byte[] stringTable = {};
    private static int mask = 25;

    // Rebuilds a string from running offsets in the table.
    private static String decode(int indexA, int indexB, int indexC) {
        byte[] buffer = new byte[(51 - indexC)];
        int value = indexA + 65;
        int j = indexB + 4;
        for (int i = 0; ; i++) {
            buffer[i] = (byte) value;
            if (i == buffer.length - 1)
                return new String(buffer, 0).intern();
            value += stringTable[j++] - 8;
        }
    }
    // #endregion
}
