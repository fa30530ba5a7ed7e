/*
 * Models an anonymous visitor identified by a uid plus an optional push registration id, and
 * serialises it to a JSON body using keys from DraranixConstants. The contact list and the nested
 * VisitorContact type follow the subscriber's contact handling: contacts are matched by exact type
 * and value, and each one serialises only when both are non-empty.
 */
package com.draranix.resource;

import android.util.Log;

import com.draranix.utils.BasicUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DraranixVisitor implements DraranixConstants {

  private static final String TAG = "Ns::Visitor";
  private String anonymousUid = null;
  private String registrationId = null;
  private List<VisitorContact> contacts = new ArrayList<VisitorContact>();

  public DraranixVisitor(String anonymousUid) {
    this.anonymousUid = anonymousUid;
  }

  /**
   * Checks every contact without stopping at a match, using case-sensitive String.equals on both
   * fields; an empty list gives false.
   */
  public Boolean hasContact(String type, String value) {
    Boolean found = false;
    for (VisitorContact contact : contacts) {
      if (contact.type.equals(type) && contact.value.equals(value)) {
        found = true;
      }
    }
    return found;
  }

  public String getVisitorUid() {

    return this.anonymousUid;
  }

  public void setRegistrationId(String registrationId){
    this.registrationId = registrationId;
  }

  public String getRegistrationId(){
    return this.registrationId;
  }

  /**
   * With uid "v1" and registration id "r", the result is
   * {"anon_id":"v1","device_info":{"android_registration_id":"r","type":"android"}}; org.json's
   * put removes a key when given null, so a null registration id leaves device_info holding only
   * "type".
   */
  public JSONObject toJSON() {
    JSONObject visitor = new JSONObject();
    try {
      visitor.put(KEY_VISITOR_ID, this.anonymousUid);
      JSONObject deviceInfo = new JSONObject();
      deviceInfo.put(CONTACT_TYPE_ANDROID_REGISTRATION_ID, this.registrationId);
      deviceInfo.put("type", "android");
      visitor.put("device_info", deviceInfo);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return visitor;
  }

  private class VisitorContact {
    private String type = null;
    private String value = null;
    private String subscriptionStatus = null;

    private VisitorContact(String type, String value) {
      this.type = type;
      this.value = value;
    }

    private VisitorContact(String type, String value, String subscriptionStatus) {
      this.type = type;
      this.value = value;
      this.subscriptionStatus = subscriptionStatus;
    }

    private VisitorContact(JSONObject contact) {
      try {
        if (contact != null) {
          this.type = contact.isNull(KEY_CONTACT_TYPE) ? null : contact.getString(KEY_CONTACT_TYPE);
          this.value = contact.isNull(KEY_CONTACT_VALUE) ? null : contact.getString(KEY_CONTACT_VALUE);
          // A missing or null status is stored as "active", so a parsed contact always has a
          // status to write.
          this.subscriptionStatus  = contact.isNull(KEY_CONTACT_SUBSCRIPTION_STATUS) ? "active" : contact.getString(KEY_CONTACT_SUBSCRIPTION_STATUS);
        }
      } catch (JSONException e) {
        Log.e(TAG, "JSON error", e);
      }
    }

    private JSONObject toJSON() {
      JSONObject payload = new JSONObject();
      // Returns an empty object when type or value is null or empty; the status is optional.
      if (BasicUtils.isNonEmpty(this.type) && BasicUtils.isNonEmpty(this.value)) {
        try {
          payload.put(KEY_CONTACT_TYPE, this.type);
          payload.put(KEY_CONTACT_VALUE, this.value);
          if (BasicUtils.isNonEmpty(this.subscriptionStatus)) {
            payload.put(KEY_CONTACT_SUBSCRIPTION_STATUS, this.subscriptionStatus);
          }
        } catch (JSONException e) {
          Log.e(TAG, "JSON error", e);
        }
      }

      return payload;
    }

    @Override
    public String toString() {
      return toJSON().toString();
    }
  }
}
