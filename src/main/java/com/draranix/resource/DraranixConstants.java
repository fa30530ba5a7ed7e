/*
 * Central table of JSON keys, contact type names, shared-preference keys, API endpoints and
 * resource paths used by the resource classes. Classes such as DraranixActivity,
 * DraranixSubscriber and DraranixVisitor implement this interface so they can read and write JSON
 * with these names unqualified. Several keys share one string, so the meaning of a payload key
 * depends on which object it is written into.
 */
package com.draranix.resource;

/**
 * Interface fields are implicitly public, static and final, so each constant is a compile-time
 * value shared by every implementer.
 */
public interface DraranixConstants {

  static final String KEY_CONTACT_IS_ACTIVE = "is_active";

  // -- Device/Contact/Push related property keys
  static final String KEY_CONTACT_TYPE = "contact_type";
  static final String KEY_CONTACT_VALUE = "contact_value";
  /**
   * When a parsed contact has this key missing or null, the contact parsers store "active"
   * instead.
   */
  static final String KEY_CONTACT_SUBSCRIPTION_STATUS = "subscription_status";
  /**
   * Read both from a subscriber object and from each of its contacts to fill their resource
   * locations.
   */
  static final String KEY_RESOURCE_LOCATION = "href";

  // -- Subscriber & Subscription related property keys
  static final String KEY_SUBSCRIBER_ID = "uid";
  static final String KEY_FIRST_NAME = "first_name";
  static final String KEY_LAST_NAME = "last_name";
  static final String KEY_CONTACTS = "contacts";
  static final String KEY_SIGNED_UP_AT = "signed_up_at";
  /**
   * Same string as KEY_ACTIVITY_PROPERTIES; which one applies depends only on the object being
   * built.
   */
  static final String KEY_SUBSCRIBER_PROPERTIES = "properties";
  static final String KEY_ANDROID_USER = "android_user";
  static final String KEY_DEVICE_MANUFACTURER = "ns_device_manufacturer";
  static final String KEY_DEVICE_MODEL = "ns_device_model";
  static final String KEY_ANDROID_OS_VERSION = "ns_os_version";
  static final String KEY_ID = "id";
  static final String KEY_VISITOR_ID = "anon_id";
  // -- Constants for contact / push support
  static final String CONTACT_TYPE_EMAIL = "email";
  static final String CONTACT_TYPE_PHONE = "phone";
  static final String CONTACT_TYPE_ANDROID_REGISTRATION_ID = "android_registration_id";
  static final String KEY_ACTIVITY_NAME = "event";
  static final String KEY_ACTIVITY_TIMESTAMP = "timestamp";
  // -- Constants for Activity Tracking
  static final String KEY_ACTIVITY_PROPERTIES = "properties";
  static final String KEY_ACTIVITY_SUBSCRIBER = "subscriber";
  /**
   * Same value as KEY_ACTIVITY_SUBSCRIBER.
   */
  static final String KEY_SUBSCRIBER = "subscriber";
  static final String KEY_VISITOR = "visitor";
  static final String KEY_ACTIVITY = "activity";
  static final String KEY_API = "api_key";
  static final String KEY_SOURCE_LIB = "source_lib";

  // -- Constants for reading properties
  // - Application properties -
  static final String SHARED_PREFS_NAME = "com.draranix.gcmclient.prefs";
  /**
   * Preference keys carry a "draranix::" prefix inside the preferences file named by
   * SHARED_PREFS_NAME.
   */
  static final String SHARED_PROP_APP_VERSION = "draranix::app_version";

  static final String SHARED_PROP_NOTIFICATION_ICON_RESOURCE_ID =
      "draranix::resource_id";

  // - Device & Registrations -
  static final String SHARED_PROP_REGISTRATION_ID = "draranix::registration_id";
  static final String SHARED_PROP_REGISTRATION_SENT = "draranix::registration_sent";
  static final String SHARED_PROP_SUBSCRIBER_UID = "draranix::subscriber_uid";
  static final String SHARED_PROP_VISITOR_UID = "draranix::visitor_uid";
  static final String SHARED_PROP_NOTIFICATION_COLOR = "draranix::notification_argb";
  // -- API endpoints
  static final String REST_API_ENDPOINT = "https://api.service.example/201507";
  static final String TRACK_API_ENDPOINT =
      "https://track.service.example/android/message_events";
  static final String SUBSCRIBER_IDENTIFY_PATH = "/subscribers/identify";
  // -- REST API Resource paths
  static final String SUBSCRIBER_CREATE_PATH = "/subscribers.json";
  static final String VISITOR_IDENTIFY_PATH = "/accounts/identify_visitor";
  /**
   * Format template: the %s must be filled, for example with String.format, before the path is
   * usable; SUBSCRIBER_CONTACT_CREATE_PATH works the same way.
   */
  static final String SUBSCRIBER_FIND_PATH = "/subscribers.json?uid=%s";
  static final String VISITOR_CREATE_PATH = "/visitors/register";
  static final String ACTIVITY_CREATE_PATH = "/activities.json";
  static final String SUBSCRIBER_CONTACT_CREATE_PATH = "/subscribers/%s/subscriber_contacts";
  static final String CONFIG_DATA_PATH = "/accounts/sdk_config";
}
