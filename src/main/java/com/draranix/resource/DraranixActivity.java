package com.draranix.resource;

import android.util.Log;

import com.draranix.utils.BasicUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity to report: an event name with optional properties and a timestamp. All fields can be
 * changed after construction.
 */
public class DraranixActivity implements DraranixConstants {
  private static final String TAG = "Ns::Activity";
  private String event = null;
  private Date timestamp = null;
  private JSONObject properties = null;

  /**
   * Create new Draranix Activity.
   *
   * @param event   The name of the event. For example: 'Download eBook' or 'Password Reset'
   * @param timestamp  Event timestamp.
   */
  public DraranixActivity(String event, Date timestamp) {
    this.event = event;
    this.timestamp = timestamp;
  }

  /**
   * Create new Draranix Activity.
   *
   * @param event   The name of the event. For example: 'Download eBook' or 'Password Reset'
   */
  public DraranixActivity(String event) {
    // The timestamp defaults to the moment of construction, taken from BasicUtils.nowDate().
    this(event, BasicUtils.nowDate());
  }

  /**
   * Get activity event name.
   *
   * @return event name.
   */
  public String getEvent() {
    return event;
  }

  /**
   * Set/Change activity event name.
   *
   * @param event The name of the event. For example: 'Download eBook' or 'Password Reset'
   */
  public void setEvent(String event) {
    this.event = event;
  }

  /**
   * Get event timestamp.
   *
   * @return event time.
   */
  public Date getTimestamp() {
    return timestamp;
  }

  /**
   * Set/change event timestamp.
   *
   * @param timestamp Event timestamp.
   */
  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Get properties attached to this activity.
   *
   * @return activity properties as JSONOBject.
   */
  public JSONObject getProperties() {
    return properties;
  }

  /**
   * Set properties of this Activity
   *
   * @param properties Properties as JSONObject.
   */
  public void setProperties(JSONObject properties) {
    this.properties = properties;
  }

  /**
   * Creates json representation of activity.
   *
   * @return JSONObject representation of activity
   */
  public JSONObject toJSON() {
    JSONObject payload = new JSONObject();

    // With a null or empty event the payload stays an empty object, so properties are never sent
    // without an event.
    if (BasicUtils.isNonEmpty(event)) {
      try {
        payload.put(KEY_ACTIVITY_NAME, event);
        // Properties are left out, not written as null, when none are set.
        if (properties != null) {
          payload.put(KEY_ACTIVITY_PROPERTIES, properties);
        }
      } catch (JSONException jsonException) {
        // A JSON failure is only logged. The caller gets whatever was put before it.
        Log.d(TAG, "JSON Error: ", jsonException);
      }
    }

    return payload;
  }

  /**
   * Checks whether the Activity defined by this instance is valid or not.
   *
   * @return true, if Activity is valid else false.
   */
  public boolean isValid() {
    // Both checks always run; either one failing makes the activity invalid.
    boolean valid = true;

    if (!BasicUtils.isNonEmpty(event)) {
      valid = false;
    }

    if (timestamp == null) {
      valid = false;
    }

    return valid;
  }

  @Override
  public String toString() {
    return toJSON().toString();
  }
}
