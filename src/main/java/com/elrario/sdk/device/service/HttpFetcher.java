package com.elrario.sdk.device.service;

import android.util.Base64;

import com.elrario.sdk.config.SdkSettings;
import com.elrario.sdk.discovery.SdkHelper;
import com.elrario.sdk.log.Logger;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Posts the SDK's request parameters to the server with an authorization
 * header and returns the response body, retrying a few times on failure.
 */
public final class HttpFetcher {
    public final String fetch() {
        Logger.debug(decode(encodedStrings[4], encodedStrings[21], 111), decode(encodedStrings[122], encodedStrings[21], 129));

        final int HTTP_MAX_RETRIES = 3;

        for (int i = 0; i < HTTP_MAX_RETRIES; i++) {
            String res = postRequest();

            if (res != null) // Post success
            {
                return res;
            }
            // Else --> no result from this attempt
            int attemptStart = encodedStrings[25] - 1;
            Logger.warn(decode(encodedStrings[4], encodedStrings[21], 111), decode(attemptStart, attemptStart + 4, encodedStrings[17]) + (i + 1) + decode(encodedStrings[5], encodedStrings[11], encodedStrings[11] | 0x44));

            if (i < HTTP_MAX_RETRIES - 1) // Sleep on each try except last one
            {
                SdkHelper.sleepSeconds(10);
            }
        }

        Logger.warn(decode(encodedStrings[4], encodedStrings[21], 111), decode(38, encodedStrings[5], encodedStrings[5] | 0xb9));
        return null;
    }

    private static String postRequest() {
        try {
            // Authorization header value: prefix plus Base64-encoded string
            String str = decode(encodedStrings[25], encodedStrings[25] + 4, encodedStrings[87]) + Base64.encodeToString(decode(65, encodedStrings[190] + 1, -encodedStrings[12]).getBytes(), Base64.NO_WRAP);

            HttpParams params = new BasicHttpParams();

            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 15000;
            HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);

            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 15000;
            HttpConnectionParams.setSoTimeout(params, timeoutSocket);

            HttpClient httpclient = new DefaultHttpClient(params);
            int urlBase = -encodedStrings[83];
            HttpPost post = new HttpPost(decode(offset & 0x14e, urlBase, urlBase | 0x8e));
            post.addHeader(decode(encodedStrings[25] - 1, encodedStrings[10], encodedStrings[21]), str);
            ArrayList<NameValuePair> lst = SdkSettings.INSTANCE.buildRequestParams();

            post.setEntity(new UrlEncodedFormEntity(lst));

            HttpResponse response = null;
            try {
                int uriLogStart = encodedStrings[4] - 1;
                Logger.debug(decode(encodedStrings[4], encodedStrings[21], 111), decode(uriLogStart, uriLogStart & 0xe8, 75) + post.getURI());

                response = httpclient.execute(post);

                // Check if server response is valid
                StatusLine status = response.getStatusLine();

                if (status.getStatusCode() == 200) {
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    final HttpEntity entity = response.getEntity();

                    entity.writeTo(outStream);
                    outStream.close();

                    String data = outStream.toString();

                    if (data.equals(decode(37, -encodedStrings[128], encodedStrings[62]))) {
                        return null;
                    } else {
                        return data;
                    }
                }
            } catch (Exception e) {
                Logger.warn(decode(encodedStrings[4], encodedStrings[21], 111), decode(encodedStrings[98], -encodedStrings[35], 37));
            } finally {
                try {
                    response.getEntity().getContent().close();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ex) {
            int errorStart = offset & 0x34;
            Logger.logError(decode(encodedStrings[4], encodedStrings[21], 111), decode(errorStart, errorStart & 0xe8, 147));
        }
        return null;
    }

    private static final byte[] encodedStrings = {};

    private static int offset = 248;

    private static String decode(int a, int b, int c) {
        int l = 44 - b; // Length
        byte[] data = encodedStrings;
        byte[] out = new byte[l];
        int i = 0; // index of the output byte array
        int k = c + 4; // Position in encodedStrings
        int j = a + 32; // First output byte

        while (true) {
            out[i++] = (byte) j;
            if (i == l) break;
            j += data[++k];
        }
        return new String(out, 0).intern();
    }
}
