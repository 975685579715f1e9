/*
 * One-shot background thread that waits 60 seconds and checks that the report endpoint accepts a
 * connection. It then drains ErrorTracker's counts and posts them, with the tracker's extra
 * object, as one JSON form field. The post carries a header whose value is a decoded prefix
 * followed by a Base64 string. Every path out of run sets the running flag to null, which tells
 * ErrorTracker to build a new instance next time.
 */
package com.elrario.sdk.log;

import android.util.Base64;

import com.elrario.sdk.discovery.SdkHelper;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public final class StatsUploader extends Thread
{
    private static final byte[] STRING_DATA = {};
    private static int stringSeed = 81;

    /**
     * False before start, true while the run is pending, and null once run has ended.
     */
    private AtomicBoolean running = new AtomicBoolean(false);

    public final AtomicBoolean getRunning()
    {
        return(this.running);
    }

    public StatsUploader()
    {
        super(decode(35, STRING_DATA[106] - 1, STRING_DATA[104]));
    }

    public final void startUpload()
    {
        // A Thread can be started only once, so the flag guards against a second start throwing
        // IllegalThreadStateException.
        if(!this.running.get())
        {
            this.running.set(true);
            this.start();
        }
    }

    @Override
    public final void run()
    {
        // The delay lets more errors collect before the drain.
        SdkHelper.sleepSeconds(60);

        if(!isReachable())
        {
            // Nothing was drained, so the counts stay in ErrorTracker for the next uploader.
            this.running = null;
            return;
        }
        try
        {
            // From here on the drained counts are gone, even if the post fails.
            HashMap<String, Integer> errorCounts = ErrorTracker.instance.drainErrorCounts();

            JSONObject root = new JSONObject();
            byte extraSeed = STRING_DATA[72];
            root.put(decode(extraSeed, extraSeed | 0x6a, STRING_DATA[54]), ErrorTracker.instance.getExtra());

            JSONArray items = new JSONArray();
            // Each distinct trace becomes one item holding its count and the trace text; all items
            // go into one array on the root object.
            for(String errorKey : errorCounts.keySet())
            {
                JSONObject item = new JSONObject();
                item.put(decode(STRING_DATA[45], STRING_DATA[10], STRING_DATA[43]), errorCounts.get(errorKey));
                item.put(decode(STRING_DATA[12], 106, STRING_DATA[43]), errorKey);

                items.put(item);
            }
            root.put(decode(STRING_DATA[12], 106, STRING_DATA[43]), items);
            final String dataString = root.toString();
            byte authSeed = STRING_DATA[15];
            final String authHeader = decode(38, 43, STRING_DATA[54]) + Base64.encodeToString(decode(authSeed, authSeed | 0x48, STRING_DATA[20]).getBytes(), Base64.NO_WRAP);

            BasicHttpParams my_httpParams = new BasicHttpParams();
            // Both connecting and waiting for data give up after 15 seconds.
            HttpConnectionParams.setConnectionTimeout(my_httpParams, 15000);
            HttpConnectionParams.setSoTimeout(my_httpParams, 15000);
            DefaultHttpClient client = new DefaultHttpClient(my_httpParams);

            byte urlSeed = STRING_DATA[33];
            HttpPost post = new HttpPost(decode(urlSeed, urlSeed | 0x30, STRING_DATA[39] - 1));
            post.addHeader(decode(39, 94, STRING_DATA[6]), authHeader);
            Logger.info(decode(35, STRING_DATA[106] - 1, STRING_DATA[104]), post.getURI().toString());

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(decode(STRING_DATA[72], stringSeed >>> 1, STRING_DATA[33]), dataString));
            post.setEntity(new UrlEncodedFormEntity(params));

            try
            {
                // Consuming the body releases the connection.
                client.execute(post).getEntity().consumeContent();
            }
            catch(Exception ex)
            {
                // A failed post goes only to Logger.warn, which does not record it in
                // ErrorTracker.
                Logger.warn(decode(35, STRING_DATA[106] - 1, STRING_DATA[104]), decode(34, STRING_DATA[12], STRING_DATA[92]));
            }
            this.running = null;
        }
        catch(Exception exception)
        {
            // At this point the flag is still true, so recordError counts this error without
            // starting another uploader. A new one starts only on a later error, after the null
            // below.
            Logger.logException(decode(35, STRING_DATA[106] - 1, STRING_DATA[104]), exception);
            this.running = null;
        }


    }

    private static boolean isReachable()
    {
        try
            {
                byte urlSeed = STRING_DATA[33];
                // This is the same address the report is posted to; only a connection is opened
                // and no request is sent.
                URL na = new URL(decode(urlSeed, urlSeed | 0x30, STRING_DATA[39] - 1));
                URLConnection connection = na.openConnection();
                connection.setConnectTimeout(15000);
                connection.connect();
                return(true);
            }
            catch(Exception e)
            {
                return(false);
            }
    }

    // Rebuilds a string from the encoded table
    private static String decode(int start, int offset, int length)
    {
        // Builds length + 4 bytes. The first is 104 - start, and each later one is the previous
        // minus the table entry plus 2, reading entries from offset + 5 onward.
        int count = length + 4;
        int index = -1;
        int position = offset + 4;
        int value = 104 - start;
        byte[] data = STRING_DATA;
        byte[] out = new byte[count];
        int last = count - 1;
        while(true)
        {
            index++;
            out[index] = (byte)value;
            position++;
            if(index == last)
            {
                return(new String(out, 0).intern());
            }
            value = value - data[position] + 2;
        }
    }
}
