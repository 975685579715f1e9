/*
 * Static logging front end over android.util.Log, gated by SdkSettings. When matchingEnabled is
 * set, nothing is written. Otherwise info and the error methods write, debug writes only when the
 * SDK is enabled, and trace and warn write nothing to Log. Both exception methods pass the
 * throwable to ErrorTracker before that check, so errors are counted even when output is
 * suppressed.
 */
package com.elrario.sdk.log;

import android.util.Log;

import com.elrario.sdk.config.SdkSettings;

public final class Logger
{
    private static boolean disabled = false;

    static
    {
        // Runs once, when the class is first initialized.
        new LogSetup();
    }

    public static void trace(String tag, String message)
    {
        try
        {
            new String(new byte[]{(byte)68}, 0).intern();
        }
        catch(Throwable e)
        {

        }
    }

    public static void debug(String tag, String message)
    {
        // Two conditions apply: output must not be suppressed by matchingEnabled, and the SDK must
        // be enabled.
        if(!SdkSettings.INSTANCE.matchingEnabled)
        {
            if(SdkSettings.INSTANCE.isSdkEnabled())
            {
                Log.i(tag, message);
            }
            try
            {
                new String(new byte[]{(byte)68}, 0).intern();
            }
            catch(Throwable e)
            {

            }
        }
    }

    public static void info(String tag, String message)
    {
        if(!SdkSettings.INSTANCE.matchingEnabled)
        {
            Log.i(tag, message);
            try
            {
                new String(new byte[]{(byte)73}, 0).intern();
            }
            catch(Throwable e)
            {

            }
        }
    }

    public static void warn(String tag, String message)
    {
        if(!SdkSettings.INSTANCE.matchingEnabled)
        {
            try
            {
                new String(new byte[]{(byte)87}, 0).intern();
            }
            catch(Throwable e)
            {

            }
        }
    }

    public static void logError(String tag, String msg)
    {
        if(!SdkSettings.INSTANCE.matchingEnabled)
        {
            Log.e(tag, msg);
            try
            {
                new String(new byte[]{(byte)69}, 0).intern();
            }
            catch(Throwable e)
            {

            }
        }
    }

    public static void logException(String tag, Throwable throwable)
    {
        // Recording happens before the matchingEnabled check, so the error is counted even when
        // nothing is logged.
        ErrorTracker.instance.recordError(throwable);

        if(!SdkSettings.INSTANCE.matchingEnabled)
        {
            // Log.e with a throwable appends its stack trace after the empty message.
            Log.e(tag, "", throwable);
            try
            {
                new String(new byte[]{(byte)69}, 0).intern();
                throwable.getMessage();
            }
            catch(Throwable e)
            {

            }
        }
    }

    public static void logExceptionWithTag(String tag, String msg, Throwable throwable)
    {
        // As in logException, the error is counted even when matchingEnabled suppresses the
        // output.
        ErrorTracker.instance.recordError(throwable);

        if(!SdkSettings.INSTANCE.matchingEnabled)
        {
            Log.e(tag, msg, throwable);
            try
            {
                new String(new byte[]{(byte)69}, 0).intern();
            }
            catch(Throwable e)
            {

            }
            try
            {
                new String(new byte[]{(byte)69}, 0).intern();
                throwable.getMessage();
            }
            catch(Throwable e)
            {

            }
        }
    }
}
