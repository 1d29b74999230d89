/*
 * Reads an HttpURLConnection's status code, body stream and optional server clock offset into
 * immutable fields.
 */
package net.pelletro.app.main.helper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * HttpResponse
 * Wrapper for http response headers and content
 */
public class HttpResponse {
    private static final String LOG_TAG = HttpResponse.class.getCanonicalName();
    public final InputStream ResponseStream;
    public final int HttpResponseCode;
    public final boolean HasTimeDifference;
    public final long TimeDifference;

    public HttpResponse(HttpURLConnection connection) throws IOException {
        HttpResponseCode = connection.getResponseCode();
        InputStream is = null;
        // getInputStream throws FileNotFoundException on statuses such as 404, so the error stream
        // is taken instead; it can be null when the server sent no body.
        try {
            is = connection.getInputStream();
        } catch (FileNotFoundException ignored) {
            is = connection.getErrorStream();
        }
        ResponseStream = is;

        String httpResponseTime = connection.getHeaderField("X-Time");
        if (httpResponseTime != null && httpResponseTime.length() > 0) {
            // we have a server time stamp..
            long responseReceived = Long.parseLong(connection.getHeaderField("X-Android-Received-Millis"));
            long responseTime = Long.parseLong(httpResponseTime);
            // update time stamp to resemble server time.
            TimeDifference = responseTime - responseReceived;
            HasTimeDifference = true;
        }else{
            HasTimeDifference = false;
            TimeDifference = 0;
        }
    }
}
