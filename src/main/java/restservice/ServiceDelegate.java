package restservice;

import java.util.Map;

import org.json.JSONObject;

/**
 * Receives the result of a REST request made through ServiceCall and supplies its headers. The
 * JSONObject holds "response" (the body text), "responseCode" (the HTTP status, absent when no
 * connection was made) and "dataNeedBack" (what the caller asked to get back).
 */
public interface ServiceDelegate {

    void onDataReceived(JSONObject dataReceived);

    void onDataError(JSONObject dataReceived);

    Map<String, String> generateHttpHeaderRequest();
}
