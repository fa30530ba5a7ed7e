/*
 * Provides static helpers for UTC timestamps, for empty checks on strings and collections, and for
 * blocking HTTP calls. parseDateString tries each pattern in dateFormats in order until one
 * parses. formatDate and nowString always write with the first pattern, so their output parses
 * back on the first attempt. The four public request methods differ only in the HTTP verb and in
 * whether a JSON body is sent. All of them go through executeRequest on the calling thread and get
 * back the response body as text.
 */
package com.draranix.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class BasicUtils {
    private static final String TAG = "Ns::BasicUtils";
    /**
     * Order matters because a pattern fails at the first text it cannot match. Millisecond
     * variants come before those without, and literal 'Z' patterns come before numeric offsets
     * written with Z (for example +0100) or with X (for example +01:00).
     */
    private static final String[] dateFormats = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ss.SSSZZZ",
            "yyyy-MM-dd'T'HH:mm:ssZZZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX"
    };

    /**
     * Returns null for null or empty input, or when no pattern matches. For example,
     * "2021-03-04T05:06:07+0100" fails patterns 0 to 2 at the '+' or the missing '.' and is parsed
     * by pattern 3.
     */
    public static final Date parseDateString(String timestampStr) {
        Date date = null;
        boolean parsed = false;
        int index = 0;
        if (isNonEmpty(timestampStr)) {
            while (!parsed && index < dateFormats.length) {
                try {
                    // A fresh formatter is built for each attempt, so no SimpleDateFormat, which
                    // is not thread-safe, is shared between callers.
                    SimpleDateFormat formatter = new SimpleDateFormat(dateFormats[index]);
                    // UTC matters only for the literal 'Z' patterns, whose text carries no offset;
                    // in the other patterns the parsed offset takes precedence.
                    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                    date = formatter.parse(timestampStr);
                    parsed = true;
                } catch (ParseException e) {
                    index++;
                }
            }
        }
        // Also logs for null or empty input, because parsed stays false.
        if (!parsed) {
            Log.e(TAG, "Unable to parse date, not in any of the supported formats: " + timestampStr);
        }
        return date;
    }

    /**
     * Writes milliseconds and a literal Z in UTC, for example "2021-03-04T05:06:07.000Z". A null
     * input gives null.
     */
    public static final String formatDate(Date timestamp) {
        String format = null;
        if (timestamp != null) {
            SimpleDateFormat formatter = new SimpleDateFormat(dateFormats[0]);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            format = formatter.format(timestamp);
        }
        return format;
    }

    public static final Calendar utcCalendar() {
        return new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    }

    public static final String nowString() {
        return formatDate(nowDate());
    }

    /**
     * A Date is an instant, so the UTC zone of the calendar does not change the value returned
     * here.
     */
    public static final Date nowDate() {
        return utcCalendar().getTime();
    }

    public static final boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }

    public static final boolean isNonEmpty(String string) {
        return string != null && !string.isEmpty();
    }

    public static final boolean isNonEmpty(Collection collection) {
        return collection != null && !collection.isEmpty();
    }

    public static final String executeGetRequest(String url, Map<String, String> headers) {
        return executeRequest(url, "GET", headers, null);
    }

    public static final String executePostRequest(String url, Map<String, String> headers, JSONObject post) {
        return executeRequest(url, "POST", headers, post);
    }

    public static final String executePutRequest(String url, Map<String, String> headers, JSONObject post) {
        return executeRequest(url, "PUT", headers, post);
    }

    public static final String executeDeleteRequest(String url, Map<String, String> headers) {
        return executeRequest(url, "DELETE", headers, null);
    }

    /**
     * Returns the concatenated body of a 2xx response. Any other status or an IOException is
     * logged and gives an empty string, which callers cannot tell apart from an empty successful
     * body.
     */
    private static final String executeRequest(String url, String method, Map<String, String> headers, JSONObject post) {

        StringBuilder body = new StringBuilder();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);

            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    // setRequestProperty replaces any earlier value for the same key.
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            // A body is written only when post is non-null, so GET and DELETE never send one.
            if (post != null) {
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                String postBody = post.toString();
                // The length is the byte count in the default charset, which is the same charset
                // the writer below uses, so the declared length matches what is sent even when
                // multi-byte characters make it exceed the character count.
                connection.setFixedLengthStreamingMode(postBody.getBytes().length);

                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(postBody);
                // Closing the writer flushes the body, which must be complete before the response
                // code is read.
                writer.close();
            }

            int responseCode = connection.getResponseCode();
            if (responseCode >= 200 && responseCode <= 299) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                while (true) {
                    // readLine drops line terminators, so a multi-line body comes back joined with
                    // no newlines.
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    body.append(line);
                }
                reader.close();
            } else {
                // The error body is not read; the caller still receives an empty string.
                Log.e(TAG, "Server returned error: " + responseCode + " and message " + connection.getResponseMessage());
            }
        } catch (IOException e) {
            Log.e(TAG, "Connection error:" + e);
        } finally {
            if (connection != null) {
                // Runs on every path, including after an IOException.
                connection.disconnect();
            }
        }
        return body.toString();
    }

}
