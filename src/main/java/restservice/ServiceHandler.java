package restservice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONObject;

/**
 * Hands a request's result to its delegate on the main thread: onDataReceived for a 2xx status,
 * onDataError for any other status or when no connection was made.
 */
public class ServiceHandler extends Handler {
    private static final String TAG = "ServiceHandler";
    private final ServiceDelegate delegate;

    public ServiceHandler(ServiceDelegate delegate) {
        super(Looper.getMainLooper());
        this.delegate = delegate;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (delegate == null || !(msg.obj instanceof JSONObject)) {
            return;
        }
        JSONObject result = (JSONObject) msg.obj;
        int responseCode = result.optInt("responseCode", -1);
        if (responseCode >= 200 && responseCode < 300) {
            delegate.onDataReceived(result);
        } else {
            delegate.onDataError(result);
        }
    }
}
