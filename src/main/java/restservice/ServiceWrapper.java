package restservice;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import messenger.draranix.com.draranix.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's REST layer. A ServiceRequest is sent off the main thread with HttpURLConnection and
 * its result goes to the handler as a Message whose obj is a JSONObject holding "response" (the
 * body text, the error body for a non-2xx status), "responseCode" (the HTTP status, absent when
 * no connection was made) and "dataNeedBack" (from the call-back data).
 * <p>
 * When the system property "messenger.server" is set, it replaces the scheme, host and port of
 * every request URL (see applyServerSetting).
 */
public class ServiceWrapper {
    private static final String TAG = "ServiceWrapper";
    private static final String SERVER_SETTING = "messenger.server";
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /** Characters that may stand as they are in a request target (besides letters and digits). */
    private static final String URL_SAFE_CHARACTERS = "-._~!$&'()*+,;=:@/?";

    public enum ServiceRequestMethod {
        GET, POST, PUT
    }

    public enum ServiceRequestProtocol {
        REST
    }

    private final Handler handler;
    private final Context context;

    public ServiceWrapper(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    /**
     * One request: address, method, protocol, headers and body (null for none). The two Object
     * arguments are slots every caller leaves null; they are not used.
     */
    public class ServiceRequest {
        private final String url;
        private final ServiceRequestMethod method;
        private final ServiceRequestProtocol protocol;
        private final Map<String, String> headers;
        private final String body;
        private TreeMap<String, Object> callBackData;

        public ServiceRequest(String url, ServiceRequestMethod method, ServiceRequestProtocol protocol,
                              Object unusedFirst, Object unusedSecond, Map<String, String> headers, String body) {
            this.url = url;
            this.method = method;
            this.protocol = protocol;
            this.headers = headers;
            this.body = body;
        }

        /**
         * Its "dataNeedBack" value comes back in the result.
         */
        public void setCallBackData(TreeMap<String, Object> callBackData) {
            this.callBackData = callBackData;
        }
    }

    /**
     * Sends the request in the background and posts the result to the handler.
     */
    public void fetchData(final ServiceRequest request) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                return send(request);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(0, result));
                }
            }
        }.execute();
    }

    private JSONObject send(ServiceRequest request) {
        JSONObject result = new JSONObject();
        HttpURLConnection connection = null;
        String body = "";
        try {
            if (request.callBackData != null) {
                result.put("dataNeedBack", request.callBackData.get("dataNeedBack"));
            }
            String address = encodeUrl(applyServerSetting(request.url));
            Constants.showLog(TAG, request.method + " " + address);
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod(request.method.name());
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            if (request.headers != null) {
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    if (header.getKey() != null && header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            if (request.body != null && request.method != ServiceRequestMethod.GET) {
                byte[] bytes = request.body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            int responseCode = connection.getResponseCode();
            result.put("responseCode", responseCode);
            InputStream in;
            if (responseCode >= 200 && responseCode < 300) {
                in = connection.getInputStream();
            } else {
                in = connection.getErrorStream();
            }
            body = readAll(in);
        } catch (IOException | RuntimeException e) {
            Constants.showLog(TAG, "request failed: " + e);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        try {
            result.put("response", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Replaces the scheme, host and port of the URL with the "messenger.server" system property
     * (for example http://127.0.0.1:8080) when it is set; otherwise the URL stands.
     */
    public static String applyServerSetting(String url) {
        String server = System.getProperty(SERVER_SETTING);
        if (url == null || server == null || server.trim().isEmpty()) {
            return url;
        }
        server = server.trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return url;
        }
        int rest = url.length();
        for (int i = schemeEnd + 3; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                rest = i;
                break;
            }
        }
        return server + url.substring(rest);
    }

    /**
     * Percent-encodes the characters that may not stand in a URL (quotes, braces, spaces, non-ASCII
     * and so on, such as those of a last_key JSON), keeping existing %XX escapes, so an address
     * encoded beforehand and a raw one reach the server alike.
     */
    static String encodeUrl(String url) {
        StringBuilder out = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || URL_SAFE_CHARACTERS.indexOf(c) >= 0) {
                out.append(c);
            } else if (c == '%' && i + 2 < url.length() && isHex(url.charAt(i + 1)) && isHex(url.charAt(i + 2))) {
                out.append(c);
            } else {
                int end = i + 1;
                if (Character.isHighSurrogate(c) && end < url.length() && Character.isLowSurrogate(url.charAt(end))) {
                    end++;
                }
                for (byte b : url.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                    out.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
                            .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
                }
                i = end - 1;
            }
        }
        return out.toString();
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
