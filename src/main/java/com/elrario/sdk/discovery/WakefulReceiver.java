package com.elrario.sdk.discovery;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

public abstract class WakefulReceiver extends BroadcastReceiver {

    private final static SparseArray<PowerManager.WakeLock> wakeLocks
            = new SparseArray<PowerManager.WakeLock>();
    private static final byte[] stringTable = {};
    private static int stringOffset = 68;
    private static int nextId = 1;

    /**
     * Starts the service and holds a partial wake lock for it, released by
     * completeWakefulIntent or after 60 seconds.
     */
    static public ComponentName startWakefulService(Context context,
                                                    Intent intent) {
        synchronized (wakeLocks) {
            int id = nextId;

            nextId++;

            if (nextId <= 0) {
                nextId = 1;
            }

            intent.putExtra(decodeString(-stringTable[4], -stringTable[4] + 4, stringTable[33]), id);

            ComponentName comp = context.startService(intent);

            if (comp == null) {
                return (null);
            }

            PowerManager pm = (PowerManager) context.getSystemService(decodeString(stringTable[19] - 1, (stringTable[19] - 1) | 37, stringTable[38]));
            PowerManager.WakeLock w = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    decodeString(stringTable[19] - 1, (stringTable[19] - 1) | 41, stringTable[19] - 1) + comp.flattenToShortString());

            w.setReferenceCounted(false);
            w.acquire(60000);
            wakeLocks.put(id, w);

            return (comp);
        }
    }

    /**
     * Releases the wake lock taken for the intent by startWakefulService.
     */
    static public boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(decodeString(-stringTable[4], -stringTable[4] + 4, stringTable[33]), 0);

        if (id == 0) {
            return (false);
        }

        synchronized (wakeLocks) {
            PowerManager.WakeLock w = wakeLocks.get(id);

            if (w != null) {
                w.release();
                wakeLocks.remove(id);

                return (true);
            }

            // No wake lock for this id (already expired); still treated as completed
            decodeString(stringTable[36], stringTable[19] - 1, (stringTable[19] - 1) | 32);
            new StringBuilder().append(decodeString(stringTable[54], stringOffset - 4, 41)).append(id);
        }

        return (true);
    }

    /**
     * Decodes a string from the internal string table of the SDK.
     * Almost identical to the other decodeString.
     *
     * @param startValue Length of the string minus 5.
     * @param firstDiff  Subtracted from 68 to give the table position of the first delta.
     * @param constant   Subtracted from 119 to give the first character.
     * @return The string.
     */
    private static String decodeString(int startValue, int firstDiff, int constant) {
        int realStart = 68 - firstDiff; // Table position of the first delta
        int length = startValue + 5; // Number of characters
        int currentCharElem = 119 - constant; // First character
        int i = 0;
        byte[] buf = new byte[length];
        byte[] table = stringTable;

        while (true) {
            buf[i++] = (byte) currentCharElem;
            if (i == buf.length) {
                break;
            }

            // Apply the next delta from the table
            currentCharElem += -table[realStart] + 4;
            realStart++;
        }

        return new String(buf, 0).intern();
    }
}
