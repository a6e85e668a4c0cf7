/*
 * Fetches the body of a GET as a string and turns every I/O failure, HTTP error status included,
 * into null. URLs under the tracker address can be redirected to another server.
 */
package com.talmedex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends GET requests to the tracking service.
 */
public class TalmeDexUrlConnection {

    private static final String TRACKER = "https://tracker.example";

    /**
     * Answers the body of the reply to a GET of url followed by request (url alone when request is
     * null), or null when the call fails. The system property talmedex.server, when set, takes the
     * place of the tracker's address.
     */
    public static String connectToURL(String url, String request) {
        String server = System.getProperty("talmedex.server");
        if (server != null && url.startsWith(TRACKER))
            url = server + url.substring(TRACKER.length());
        HttpURLConnection connection = null;
        try {
            // request is appended as it is, so it must carry its own separator and encoding.
            connection = (HttpURLConnection) new URL(request == null ? url : url + request).openConnection();
            // An HTTP error status makes getInputStream throw.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                body.write(buffer, 0, n);
            in.close();
            // The body is decoded as UTF-8 whatever charset the reply declares.
            return body.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on both paths, so the connection is released even when reading fails.
            if (connection != null)
                connection.disconnect();
        }
    }
}
