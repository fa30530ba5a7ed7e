package com.draranix.resource;

import android.util.Log;

import com.draranix.utils.BasicUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A subscriber for the REST API. It is built either from a uid or from a JSON object.
 */
public class DraranixSubscriber implements DraranixConstants {

  private static final String TAG = "Ns::Subscriber";
  private Long id = null;
  private String uid = null;
  private String firstName = null;
  private String lastName = null;
  private String resourceLocation = null;
  private Date signupTime = null;
  private JSONObject properties = null;
  private List<SubscriberContact> contacts = new ArrayList<SubscriberContact>();

  /**
   * Create instance of DraranixSubscriber for the given unique identifier.
   *
   * @param uid Unique identifier for subscriber, for example - email address or database id.
   */
  public DraranixSubscriber(String uid) {
    this.uid = uid;
  }

  /**
   * Create instance of DraranixSubscriber for given JSONObject.
   *
   * @param jsonObject JSON representation for the subscriber.
   */
  public DraranixSubscriber(JSONObject jsonObject) {
    // On a JSONException parsing stops at that field: fields already read keep their values, later
    // ones stay null, and contacts may be partly filled. The error is logged, not thrown.
    try {
      // A null object gives a subscriber with all fields null and an empty contact list.
      if (jsonObject != null) {
        // isNull is true both for a missing key and for JSON null, so either case leaves the field
        // null.
        this.id = jsonObject.isNull(KEY_ID) ? null : jsonObject.getLong(KEY_ID);
        this.uid = jsonObject.isNull(KEY_SUBSCRIBER_ID) ? null : jsonObject.getString(KEY_SUBSCRIBER_ID);
        this.firstName = jsonObject.isNull(KEY_FIRST_NAME) ? null : jsonObject.getString(KEY_FIRST_NAME);
        this.lastName = jsonObject.isNull(KEY_LAST_NAME) ? null : jsonObject.getString(KEY_LAST_NAME);
        this.resourceLocation = jsonObject.isNull(KEY_RESOURCE_LOCATION) ? null : jsonObject.getString(KEY_RESOURCE_LOCATION);
        this.signupTime = jsonObject.isNull(KEY_SIGNED_UP_AT) ? null : BasicUtils.parseDateString(jsonObject.getString(KEY_SIGNED_UP_AT));
        // Contacts may arrive as one object or as an array. Both become list entries, and any
        // other type is ignored.
        Object contacts = jsonObject.isNull(KEY_CONTACTS) ? null : jsonObject.get(KEY_CONTACTS);
        if (contacts instanceof JSONObject) {
          this.contacts.add(new SubscriberContact((JSONObject) contacts));
        } else if (contacts instanceof JSONArray) {
          for (int i = 0; i < ((JSONArray) contacts).length(); i++) {
            // Each array element must be a JSON object; the cast is not checked first.
            JSONObject contact = (JSONObject) ((JSONArray) contacts).get(i);
            this.contacts.add(new SubscriberContact(contact));
          }
        }
        // Properties must be a JSON object. Any other type throws after the contacts have already
        // been added.
        this.properties = jsonObject.isNull(KEY_SUBSCRIBER_PROPERTIES) ? null : jsonObject.getJSONObject(KEY_SUBSCRIBER_PROPERTIES);
      }
    } catch (JSONException e) {
      Log.e(TAG, "JSON error", e);
    }
  }

  /**
   * Get current subscriber id.
   */
  public Long getId() {
    return id;
  }

  /**
   * Get current subscriber uid.
   *
   * @return uid as String.
   */
  public String getUid() {
    return uid;
  }

  /**
   * Get subscriber object first name.
   *
   * @return first name of current subscriber.
   */
  public String getFirstName() {
    return firstName;
  }

  /**
   * Set subscriber first name.
   *
   * @param firstName String first-name for current user.
   */
  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }

  /**
   * Get current subscriber last name
   *
   * @return lastname as String.
   */
  public String getLastName() {
    return lastName;
  }

  /**
   * Set subscriber last name.
   *
   * @param lastName String last-name for current user.
   */
  public void setLastName(String lastName) {
    this.lastName = lastName;
  }

  /**
   * Get Signed-up time of the user.
   */
  public Date getSignupTime() {
    return signupTime;
  }

  /**
   * Set signedup time for the user.
   *
   * @param signupTime signed up at time.
   */
  public void setSignupTime(Date signupTime) {
    this.signupTime = signupTime;
  }

  /**
   * Get current subscriber properties.
   *
   * @return properties as JSONObject.
   */
  public JSONObject getProperties() {
    return properties;
  }

  /**
   * Set subscriber properties.
   *
   * @param properties JSONObject of properties for the subscriber.
   */
  public void setProperties(JSONObject properties) {
    this.properties = properties;
  }

  /**
   * Checks if the current contact type-value pair exists in the subscriber contact list.
   *
   * @param type  contact type information, for example: "email".
   * @param value value for the contact, for example an email address.
   * @return {@code Boolean}, whether the given contact exists or not.
   */
  public Boolean hasContact(String type, String value) {
    // Matching is exact and case-sensitive, and it scans the whole list.
    Boolean found = false;
    for (SubscriberContact contact : contacts) {
      if (contact.type.equals(type) && contact.value.equals(value)) {
        found = true;
      }
    }
    return found;
  }

  /**
   * Creates JSON object for the contact 'type' and 'value' pair.
   *
   * @param type  contact type information, for example: "email".
   * @param value value for the contact, for example an email address.
   * @return {@code JSONObject}, where root object is 'subscriber_contact'.
   */
  public JSONObject contactPayload(String type, String value, String subscriptionStatus) throws JSONException {
    JSONObject payload = new JSONObject();
    // The new contact is only wrapped for the request; it is not added to this subscriber's list.
    payload.put("subscriber_contact", new SubscriberContact(type, value, subscriptionStatus).toJSON());
    return payload;
  }

  /**
   * Get contact resource location for contact type-value pair. Returns null, if not
   * existing.
   *
   * @param type  contact type information, for example: "email".
   * @param value value for the contact, for example an email address.
   * @return Resource location for contact.
   */
  public String contactLocation(String type, String value) {
    // If several entries match, the location of the last one wins. With no match the result is
    // null.
    String location = null;
    for (SubscriberContact contact : contacts) {
      if (contact.type.equals(type) && contact.value.equals(value)) {
        location = contact.resourceLocation;
      }
    }

    return location;
  }

  /**
   * Get subscriber resource location. Returns null if not existing.
   */
  public String getResourceLocation() {
    return resourceLocation;
  }

  /**
   * Creates JSON payload representation of current Subscriber for REST API.
   *
   * @return {@code JSONObject} Subscriber payload as JSONObject.
   */
  public JSONObject toJSON() {
    // Null or empty fields and an empty contact list are left out. id and resource location are
    // never written; they are set only from parsed JSON.
    JSONObject payload = new JSONObject();

    try {
      if (BasicUtils.isNonEmpty(this.uid)) {
        payload.put(KEY_SUBSCRIBER_ID, this.uid);
      }

      if (BasicUtils.isNonEmpty(this.firstName)) {
        payload.put(KEY_FIRST_NAME, this.firstName);
      }

      if (BasicUtils.isNonEmpty(this.lastName)) {
        payload.put(KEY_LAST_NAME, this.lastName);
      }

      if (this.signupTime != null) {
        // Formatted by BasicUtils.formatDate; parsing goes through BasicUtils.parseDateString.
        payload.put(KEY_SIGNED_UP_AT, BasicUtils.formatDate(this.signupTime));
      }

      if (this.properties != null) {
        payload.put(KEY_SUBSCRIBER_PROPERTIES, this.properties);
      }

      if (BasicUtils.isNonEmpty(this.contacts)) {
        JSONArray contacts = new JSONArray();
        for (SubscriberContact contact : this.contacts) {
          contacts.put(contact.toJSON());
        }
        payload.put(KEY_CONTACTS, contacts);
      }
    } catch (JSONException e) {
      Log.e(TAG, "JSON error", e);
    }

    return payload;
  }

  /**
   * Checks whether the subscriber instance is valid.
   *
   * @return true, if valid else false;
   */
  public boolean isValid() {
    // Only the uid decides validity. Names, date, properties and contacts are optional.
    boolean valid = true;

    if (!BasicUtils.isNonEmpty(this.uid)) {
      valid = false;
    }

    return valid;
  }

  @Override
  public String toString() {
    return toJSON().toString();
  }

  /**
   * One type/value pair with an optional subscription status and server location.
   */
  private class SubscriberContact {
    private String type = null;
    private String value = null;
    private String subscriptionStatus = null;
    private String resourceLocation = null;

    private SubscriberContact(String type, String value) {
      this.type = type;
      this.value = value;
    }

    private SubscriberContact(String type, String value, String subscriptionStatus) {
      this.type = type;
      this.value = value;
      this.subscriptionStatus = subscriptionStatus;
    }

    private SubscriberContact(JSONObject contact) {
      try {
        if (contact != null) {
          this.type = contact.isNull(KEY_CONTACT_TYPE) ? null : contact.getString(KEY_CONTACT_TYPE);
          this.value = contact.isNull(KEY_CONTACT_VALUE) ? null : contact.getString(KEY_CONTACT_VALUE);
          // A missing or null status defaults to "active". The string constructors leave it null
          // unless one is given.
          this.subscriptionStatus = contact.isNull(KEY_CONTACT_SUBSCRIPTION_STATUS) ? "active" : contact.getString(KEY_CONTACT_SUBSCRIPTION_STATUS);
          this.resourceLocation = contact.isNull(KEY_RESOURCE_LOCATION) ? null : contact.getString(KEY_RESOURCE_LOCATION);
        }
      } catch (JSONException e) {
        Log.e(TAG, "JSON error", e);
      }
    }

    private JSONObject toJSON() {
      JSONObject payload = new JSONObject();
      // A contact with an empty type or value serializes as {}, and toJSON above still appends it.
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
