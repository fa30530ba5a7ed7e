/*
 * Runs the sign-in screen. It reads and checks the email and password, then POSTs them as JSON
 * while a progress dialog shows. The reply comes back through onDataReceived or onDataError,
 * because the ServiceHandler is built with this activity as its delegate. On success it stores the
 * returned email and token, tags crash reports and starts tracking, then opens the inbox or, when
 * the launching intent carried extras, the message screen. The email, password and dialog fields
 * are shared between the request and its callbacks, so validateCredentials must run before the
 * request is built.
 */
package messenger.draranix.com.draranix;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import conversation.Message;

import inbox.Inbox;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import restservice.ServiceDelegate;
import restservice.ServiceHandler;

import utils.DraranixUtils;
import utils.UserCredentialsUtil;

public class Login extends AppCompatActivity implements ServiceDelegate{
    private TextInputEditText emailEt, passwordEt;
    private Button login;
    /**
     * Trimmed values set by validateCredentials; generateRequest and the 403 branch of onDataError
     * read them afterwards.
     */
    private String email, password;
    private static final String TAG = "Draranix";
    /**
     * Created anew for each login attempt and dismissed by the callbacks on failure paths; on
     * success the activity finishes instead.
     */
    private CustomProgressDialog dialog;
    /**
     * Extras of the starting intent, null when it had none; launchNextAcitivity uses this to pick
     * the next screen.
     */
    private Bundle launchedByNotification;
    private TextView pageHeadingTv, pageSubHeadingTv, pageFooterTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        launchedByNotification = getIntent().getExtras();
        emailEt = (TextInputEditText) findViewById(R.id.email);
        emailEt.setTypeface(Constants.getMeLightRoboto(this));
        passwordEt = (TextInputEditText) findViewById(R.id.password);
        passwordEt.setTypeface(Constants.getMeLightRoboto(this));
        pageHeadingTv = (TextView) findViewById(R.id.pageHeading);
        pageSubHeadingTv = (TextView) findViewById(R.id.pageSubHeading);
        pageHeadingTv.setTypeface(Constants.getMeThinRoboto(this));
        pageSubHeadingTv.setTypeface(Constants.getMeThinRoboto(this));
        pageFooterTv = (TextView) findViewById(R.id.pageFooterTitle);
        pageFooterTv.setTypeface(Constants.getMeThinRoboto(this));
        // Enter or D-pad center submits the form straight from the password field; returning false
        // for every other key lets normal typing through.
        passwordEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is handled, so one press (down plus up) triggers one login rather
                // than two.
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            performLogin();
                            return true;
                    }
                }
                return false;
            }
        });

        login = (Button) findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performLogin();
            }
        });
    }

    /**
     * Shared by the button and the key listener. Validation shows its own toast when it fails, so
     * nothing more is shown here in that case.
     */
    private void performLogin() {
        if(validateCredentials()){
            if(Constants.isNetworkAvailable(Login.this)){
                dialog = new CustomProgressDialog(Login.this);
                dialog.showDialog();
                // generateRequest reads the fields validateCredentials filled just above, so the
                // order of these calls matters; no callback data is needed, hence null.
                ServiceCall.callPost(new ServiceHandler(Login.this), "https://api.backend.example/201507/signin", Login.this, null, generateRequest(), generateHttpHeaderRequest());
            } else{
                Constants.showToast(Login.this, "Looks like you're having connectivity issues. Check and try again?");
            }
        }
    }

    /**
     * Builds a body shaped as {"user":{"email":…,"password":…}}; a JSONException is only printed,
     * and the string built so far is still returned.
     */
    public String generateRequest(){
        JSONObject reqObj = new JSONObject(), user = new JSONObject();
        try{
            user.put("email", email);
            user.put("password", password);
            reqObj.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Constants.showLog(TAG, "login req: " + reqObj.toString());
        return reqObj.toString();
    }

    /**
     * Trims both inputs, so surrounding spaces are never sent. An empty field reports "Please
     * provide all credentials" before the email format is checked, so only one toast appears per
     * call. Any failure returns false.
     */
    public boolean validateCredentials(){
        boolean isValid = false;
        email = emailEt.getText().toString().trim();
        password = passwordEt.getText().toString().trim();
        if(!email.isEmpty() && !password.isEmpty()){
            if(Patterns.EMAIL_ADDRESS.matcher(email).matches()){
                isValid = true;
            } else{
                Constants.showToast(Login.this, "Invalid email address");
            }
        } else{
            Constants.showToast(Login.this, "Please provide all credentials");
        }
        return isValid;
    }

    @Override
    public void onDataReceived(JSONObject dataReceived) {
        Constants.showLog(TAG, "data received - " + dataReceived.toString());
        try {
            // The "response" value is itself a JSON string and is parsed a second time; a missing
            // key throws into the catch, which only prints the trace.
            JSONObject validatedData = new JSONObject(dataReceived.getString("response"));
            String token = validatedData.getString("X-User-Token");
            // An empty token counts as a failed sign-in, which dismisses the dialog and keeps the
            // user here.
            if(token != null && !token.isEmpty()){
                String email = validatedData.getString("X-User-Email");
                // Stored before anything else, because MessengerApp later reads the stored email
                // and token to build its online-ping headers.
                UserCredentialsUtil.getInstance(Login.this).storeLoginValidation(email, token);
                MessengerApp.addUserToCrashlytics(email);
                DraranixUtils.getInstance(Login.this).initializeSubscriber(email);
                DraranixUtils.getInstance(Login.this).trackWhenReady(true, false);
                // The dialog is not dismissed on this path because the activity finishes.
                launchNextAcitivity();
            } else{
                dialog.dismissDialog();
                Constants.showToast(Login.this, "Oops, a problem occurred. Please try again...");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDataError(JSONObject dataReceived) {
        Constants.showLog(TAG, "data received - " + dataReceived.toString());
        // Dismissed before branching, so every outcome below leaves the form usable again.
        dialog.dismissDialog();
        try {
            if(!dataReceived.isNull("responseCode")){
                String responseCode = dataReceived.getString("responseCode");
                // responseCode is compared as a string, so "401" matches but a numeric value would
                // reach the generic message through its string form only if it prints the same.
                if(responseCode.equals("401")){
                    Constants.showToast(Login.this, "Check your login details and try again");
                } else if(responseCode.equals("403")){
                    // for closed beta, if you dont have access.
                    DraranixUtils.getInstance(Login.this).initializeSubscriber(email);
                    // Uses the email kept by validateCredentials, since a 403 reply carries no
                    // credentials to read.
                    DraranixUtils.getInstance(Login.this).trackWhenReady(true, true);
                    Constants.showToast(Login.this, "This app is in beta, message us on our website if you want to give it a spin");
                } else{
                    Constants.showToast(Login.this, "Oops, looks like an error. Let's try again");
                }
            } else{
                Constants.showToast(Login.this, "Oops, looks like an error. Let's try again");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the basic headers are sent; unlike MessengerApp's online PUT, no X-User-Email or
     * X-User-Token is added before sign-in.
     */
    @Override
    public Map<String, String> generateHttpHeaderRequest() {
        return Constants.getBasicHttpHeaders();
    }


    /**
     * Without extras it goes to Inbox; with extras it forwards them unchanged to Message. Both
     * paths finish this activity, so Back does not return to the login form.
     */
    private void launchNextAcitivity() {
        if(launchedByNotification == null){
            Intent intent = new Intent(Login.this, Inbox.class);
            startActivity(intent);
            finish();
        } else{
            Intent intent = new Intent(Login.this, Message.class);
            intent.putExtras(launchedByNotification);
            startActivity(intent);
            finish();
        }
    }
}
