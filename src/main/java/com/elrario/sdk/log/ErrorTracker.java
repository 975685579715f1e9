/*
 * Keeps a count for each distinct stack trace it is given and keeps one StatsUploader thread
 * pending to send them. recordError adds to the map and starts an uploader if none is pending. The
 * uploader later calls drainErrorCounts, which swaps in a fresh map under the same lock, so later
 * errors go to the next batch. setExtra holds a JSON object that each upload sends along.
 */
package com.elrario.sdk.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class ErrorTracker
{
    public static final ErrorTracker instance = new ErrorTracker();

    private StatsUploader uploader = new StatsUploader();
    private HashMap<String, Integer> errorCounts = new HashMap<String, Integer>();
    private JSONObject extra = null;

    private ErrorTracker()
    {
        super();
    }

    public final void setExtra(JSONObject value)
    {
        this.extra = value;
    }

    public final synchronized void recordError(Throwable throwable)
    {
        try
        {
            // Entries are added only while the map holds at most ten traces, so up to eleven
            // distinct traces are kept between drains; at eleven, even repeats of a stored trace
            // are no longer counted.
            if(this.errorCounts.size() <= 10)
            {
                final StringWriter sw = new StringWriter();
                throwable.printStackTrace(new PrintWriter(sw));
                String stackTrace = sw.toString();

                Integer currentCount = this.errorCounts.get(stackTrace);
                Integer newCount = currentCount == null ? 1 : currentCount + 1;
                this.errorCounts.put(stackTrace, newCount);
            }

            // StatsUploader sets this flag to null when its run ends, and a finished thread cannot
            // be started again, so a new uploader is built. A non-null false flag means the
            // current one was never started.
            AtomicBoolean uploaderRunning = this.uploader.getRunning();
            if(uploaderRunning == null)
            {
                this.uploader = new StatsUploader();
                this.uploader.startUpload();
            }
            else
            {
                if(!uploaderRunning.get())
                {
                    this.uploader.startUpload();
                }
            }
        }
        catch(Exception e)
        {
            Logger.logException("", e);
        }
    }

    public final synchronized HashMap<String, Integer> drainErrorCounts()
    {
        // The caller owns the returned map; errors recorded after this go into the new one.
        HashMap<String, Integer> result = this.errorCounts;
        this.errorCounts = new HashMap<String, Integer>();
        return(result);
    }

    public final JSONObject getExtra()
    {
        return(this.extra);
    }
}
