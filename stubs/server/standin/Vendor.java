// Stand-in for the vendor's API (the com.draranix SDK's server under /201507: subscribers, contacts,
// visitors, activities), which cannot be had here. Part of the stand-in server (StandInServer); no
// part of the app.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The vendor's records per SDK app (api key + secret; requests carry Basic auth "api:<secret>"):
 * subscribers with their contacts, registered visitors, visitor-to-subscriber links and tracked
 * activities. Hrefs point at this server. All methods are synchronized.
 */
final class Vendor {
    /** One SDK app of the vendor. */
    static final class App {
        String apiKey, secret;
        JSONObject sdkConfig;
        final List<JSONObject> subscribers = new ArrayList<>();
        final Map<String, JSONObject> visitors = new LinkedHashMap<>();
        final List<JSONObject> activities = new ArrayList<>();
    }

    private final List<App> apps = new ArrayList<>();
    private final String base;
    private final long startedAt;
    private long nextId = 1;

    Vendor(JSONObject seed, String base, long startedAt) throws JSONException {
        this.base = base;
        this.startedAt = startedAt;
        JSONArray appSeed = seed.getJSONArray("apps");
        for (int i = 0; i < appSeed.length(); i++) {
            JSONObject a = appSeed.getJSONObject(i);
            App app = new App();
            app.apiKey = a.getString("api_key");
            app.secret = a.getString("secret");
            app.sdkConfig = a.getJSONObject("sdk_config");
            JSONArray subscribers = a.optJSONArray("subscribers");
            for (int j = 0; subscribers != null && j < subscribers.length(); j++) {
                JSONObject s = subscribers.getJSONObject(j);
                Object signedUp = s.opt("signed_up_at");
                if (signedUp instanceof JSONObject) {
                    JSONObject t = (JSONObject) signedUp;
                    double minutes = t.optDouble("minutes_ago", 0) + t.optDouble("days_ago", 0) * 1440;
                    s.put("signed_up_at", Store.iso(startedAt - Math.round(minutes * 60000), true));
                }
                JSONObject stored = newSubscriber(s.getString("uid"));
                merge(stored, s);
                app.subscribers.add(stored);
            }
            apps.add(app);
        }
    }

    /** The app whose secret the Basic auth header carries, or 401. */
    synchronized App app(String authorization) {
        if (authorization != null && authorization.startsWith("Basic ")) {
            String pair;
            try {
                pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                pair = "";
            }
            for (App app : apps) {
                if (pair.equals("api:" + app.secret)) {
                    return app;
                }
            }
        }
        throw new Store.Fail(401, "Basic auth api:<secret> required");
    }

    synchronized JSONObject sdkConfig(App app) throws JSONException {
        return Store.copy(app.sdkConfig);
    }

    /** POST /subscribers/identify {"subscriber":{uid, properties, ...}}: finds or makes it, merges what came. */
    synchronized JSONObject identify(App app, JSONObject body) throws JSONException {
        JSONObject given = subscriberIn(body);
        JSONObject s = byUid(app, given.getString("uid"));
        if (s == null) {
            s = newSubscriber(given.getString("uid"));
            app.subscribers.add(s);
        }
        merge(s, given);
        return view(s);
    }

    synchronized JSONObject find(App app, String uid) throws JSONException {
        JSONObject s = uid == null ? null : byUid(app, uid);
        if (s == null) {
            throw new Store.Fail(404, "No such subscriber");
        }
        return view(s);
    }

    synchronized JSONObject create(App app, JSONObject body) throws JSONException {
        JSONObject given = subscriberIn(body);
        if (byUid(app, given.getString("uid")) != null) {
            throw new Store.Fail(409, "A subscriber with this uid exists");
        }
        JSONObject s = newSubscriber(given.getString("uid"));
        merge(s, given);
        app.subscribers.add(s);
        return view(s);
    }

    synchronized JSONObject update(App app, long id, JSONObject body) throws JSONException {
        JSONObject s = byId(app, id);
        JSONObject given = body.optJSONObject("subscriber");
        if (given == null) {
            throw new Store.Fail(400, "subscriber is required");
        }
        given.remove("uid");
        merge(s, given);
        return view(s);
    }

    /** POST /subscribers/{id}/subscriber_contacts {"subscriber_contact":{contact_type, contact_value, subscription_status}}. */
    synchronized JSONObject addContact(App app, long id, JSONObject body) throws JSONException {
        JSONObject s = byId(app, id);
        JSONObject given = body.optJSONObject("subscriber_contact");
        if (given == null || given.optString("contact_type").isEmpty() || given.optString("contact_value").isEmpty()) {
            throw new Store.Fail(400, "subscriber_contact with contact_type and contact_value is required");
        }
        // Each POST adds a contact of its own, as the API does; the SDK checks for an existing one first.
        JSONObject contact = putContact(s, given, false);
        return contactView(s, contact);
    }

    synchronized JSONObject removeContact(App app, long id, long contactId) throws JSONException {
        JSONObject s = byId(app, id);
        JSONArray contacts = s.getJSONArray("contacts");
        for (int i = 0; i < contacts.length(); i++) {
            if (contacts.getJSONObject(i).getLong("id") == contactId) {
                contacts.remove(i);
                JSONObject out = new JSONObject();
                out.put("success", true);
                return out;
            }
        }
        throw new Store.Fail(404, "No such contact");
    }

    /** POST /accounts/identify_visitor {uid, anon_id, api_key}: links the visitor to the subscriber uid. */
    synchronized JSONObject identifyVisitor(App app, JSONObject body) throws JSONException {
        String uid = body.optString("uid");
        String anonId = body.optString("anon_id");
        if (uid.isEmpty() || anonId.isEmpty()) {
            throw new Store.Fail(400, "uid and anon_id are required");
        }
        if (!app.apiKey.equals(body.optString("api_key"))) {
            throw new Store.Fail(422, "api_key does not match the credentials");
        }
        JSONObject visitor = app.visitors.get(anonId);
        if (visitor == null) {
            visitor = new JSONObject();
            visitor.put("anon_id", anonId);
            app.visitors.put(anonId, visitor);
        }
        visitor.put("uid", uid);
        JSONObject s = byUid(app, uid);
        if (s == null) {
            s = newSubscriber(uid);
            app.subscribers.add(s);
        }
        s.getJSONArray("anon_ids").put(anonId);
        JSONObject out = new JSONObject();
        out.put("success", true);
        return out;
    }

    /** POST /visitors/register {"visitor":{anon_id, device_info}}. */
    synchronized JSONObject registerVisitor(App app, JSONObject body) throws JSONException {
        JSONObject given = body.optJSONObject("visitor");
        if (given == null || given.optString("anon_id").isEmpty()) {
            throw new Store.Fail(400, "visitor with anon_id is required");
        }
        JSONObject visitor = app.visitors.get(given.getString("anon_id"));
        if (visitor == null) {
            visitor = new JSONObject();
            app.visitors.put(given.getString("anon_id"), visitor);
        }
        for (String k : Store.keys(given)) {
            visitor.put(k, given.get(k));
        }
        visitor.put("registered_at", Store.iso(System.currentTimeMillis(), true));
        return Store.copy(visitor);
    }

    /** POST /activities.json {"activity":{event, properties, subscriber:{uid | anon_id}}}. */
    synchronized JSONObject track(App app, JSONObject body) throws JSONException {
        JSONObject given = body.optJSONObject("activity");
        if (given == null || given.optString("event").isEmpty()) {
            throw new Store.Fail(400, "activity with event is required");
        }
        JSONObject who = given.optJSONObject("subscriber");
        if (who == null || (who.optString("uid").isEmpty() && who.optString("anon_id").isEmpty())) {
            throw new Store.Fail(400, "activity.subscriber needs a uid or an anon_id");
        }
        JSONObject activity = Store.copy(given);
        activity.put("id", nextId++);
        activity.put("received_at", Store.iso(System.currentTimeMillis(), true));
        app.activities.add(activity);
        return Store.copy(activity);
    }

    // ---------------------------------------------------------------- for tests

    synchronized JSONObject subscriberByUid(String uid) throws JSONException {
        for (App app : apps) {
            JSONObject s = byUid(app, uid);
            if (s != null) {
                return view(s);
            }
        }
        return null;
    }

    synchronized JSONArray activities() throws JSONException {
        JSONArray out = new JSONArray();
        for (App app : apps) {
            for (JSONObject a : app.activities) {
                out.put(Store.copy(a));
            }
        }
        return out;
    }

    synchronized JSONArray visitors() throws JSONException {
        JSONArray out = new JSONArray();
        for (App app : apps) {
            for (JSONObject v : app.visitors.values()) {
                out.put(Store.copy(v));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject newSubscriber(String uid) throws JSONException {
        JSONObject s = new JSONObject();
        s.put("id", nextId++);
        s.put("uid", uid);
        s.put("properties", new JSONObject());
        s.put("contacts", new JSONArray());
        s.put("anon_ids", new JSONArray());
        s.put("created_at", Store.iso(System.currentTimeMillis(), true));
        return s;
    }

    /** Copies names, sign-up time, properties (key by key) and contacts into the stored subscriber. */
    private void merge(JSONObject s, JSONObject given) throws JSONException {
        for (String k : new String[] {"first_name", "last_name", "signed_up_at"}) {
            if (given.has(k) && !given.isNull(k)) {
                s.put(k, given.get(k));
            }
        }
        JSONObject props = given.optJSONObject("properties");
        if (props != null) {
            JSONObject stored = s.getJSONObject("properties");
            for (String k : Store.keys(props)) {
                stored.put(k, props.get(k));
            }
        }
        JSONArray contacts = given.optJSONArray("contacts");
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            JSONObject c = contacts.optJSONObject(i);
            if (c != null && !c.optString("contact_type").isEmpty() && !c.optString("contact_value").isEmpty()) {
                putContact(s, c, true);
            }
        }
    }

    private JSONObject putContact(JSONObject s, JSONObject given, boolean merge) throws JSONException {
        JSONArray contacts = s.getJSONArray("contacts");
        String status = given.optString("subscription_status", "active");
        for (int i = 0; merge && i < contacts.length(); i++) {
            JSONObject c = contacts.getJSONObject(i);
            if (c.getString("contact_type").equals(given.getString("contact_type"))
                    && c.getString("contact_value").equals(given.getString("contact_value"))) {
                c.put("subscription_status", status);
                return c;
            }
        }
        JSONObject c = new JSONObject();
        c.put("id", nextId++);
        c.put("contact_type", given.getString("contact_type"));
        c.put("contact_value", given.getString("contact_value"));
        c.put("subscription_status", status);
        contacts.put(c);
        return c;
    }

    private static JSONObject subscriberIn(JSONObject body) {
        JSONObject given = body.optJSONObject("subscriber");
        if (given == null || given.optString("uid").isEmpty()) {
            throw new Store.Fail(400, "subscriber with uid is required");
        }
        return given;
    }

    private static JSONObject byUid(App app, String uid) {
        for (JSONObject s : app.subscribers) {
            if (s.optString("uid").equals(uid)) {
                return s;
            }
        }
        return null;
    }

    private static JSONObject byId(App app, long id) {
        for (JSONObject s : app.subscribers) {
            if (s.optLong("id") == id) {
                return s;
            }
        }
        throw new Store.Fail(404, "No such subscriber");
    }

    private String href(JSONObject s) throws JSONException {
        return base + "/201507/subscribers/" + s.getLong("id");
    }

    private JSONObject view(JSONObject s) throws JSONException {
        JSONObject v = Store.copy(s);
        v.put("href", href(s));
        JSONArray contacts = new JSONArray();
        JSONArray stored = s.getJSONArray("contacts");
        for (int i = 0; i < stored.length(); i++) {
            contacts.put(contactView(s, stored.getJSONObject(i)));
        }
        v.put("contacts", contacts);
        return v;
    }

    private JSONObject contactView(JSONObject s, JSONObject contact) throws JSONException {
        JSONObject v = Store.copy(contact);
        v.put("href", href(s) + "/subscriber_contacts/" + contact.getLong("id"));
        return v;
    }
}
