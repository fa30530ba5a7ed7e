package messenger.draranix.com.draranix;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A modal spinner shown while a request runs. It cannot be cancelled by the user; dismissing one
 * that is not showing does nothing.
 */
public class CustomProgressDialog {
    private static final String TAG = "CustomProgressDialog";
    private ProgressDialog dialog;

    public CustomProgressDialog(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }

    public void showDialog() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismissDialog() {
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window it belonged to is already gone.
                Constants.showLog(TAG, "dialog already detached: " + e.getMessage());
            }
        }
    }
}
