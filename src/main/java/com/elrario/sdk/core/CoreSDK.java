/*
 * Loads a native library when the singleton is created and exposes three native methods that take
 * audio byte arrays or a double context array. The library name and the error text are rebuilt at
 * runtime by decode, and a load failure is rethrown as an IllegalStateException that keeps the
 * original as its cause.
 */
package com.elrario.sdk.core;

public class CoreSDK
{
    private static final byte[] STRING_DATA = {};
    /**
     * The static initializer creates this, so the library load runs on first use of the class and
     * a failure surfaces wrapped in an ExceptionInInitializerError.
     */
    public static CoreSDK instance = new CoreSDK();

    private CoreSDK()
    {
        try
        {
            int start = STRING_DATA[12] + 1;
            int size = -STRING_DATA[12];
            System.loadLibrary(decode(start, size, size - 1).intern());
        }
        catch (Throwable e)
        {
            int seed = -STRING_DATA[12];
            throw new IllegalStateException(decode(seed, seed - 1, -STRING_DATA[12]).intern(), e);
        }
    }

    // Rebuilds a string from the encoded table
    private static String decode(int start, int size, int offset)
    {
        byte[] data = STRING_DATA;
        // Output length drops by 23 for each unit of size, so size 1 gives 7 bytes; after the
        // first byte, each byte is the previous one minus the next table entry.
        int count = 30 - size * 23;
        byte[] out = new byte[count];
        int position = offset * 6 + 4;
        int value = 99 - start * 14;
        int index = 0;
        while(true)
        {
            int next = index + 1;
            out[index] = (byte)value;
            if(next == count)
            {
                return(new String(out, 0));
            }
            value += -data[position];
            position++;
            index = next;
        }
    }

    public native double audioConvert(byte[][] audioData, int len, int downsamplingRatio, double[] contexts);
    public native byte[] getLiveFP(double[] contexts);
    public native byte[] getRecFP(double[] contexts);
}
