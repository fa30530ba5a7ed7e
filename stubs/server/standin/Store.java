// Stand-in for the app's back end (sign-in, inbox, conversations, profiles) and the site widget's
// customer side, which cannot be had here: in-memory state seeded from stubs/server/seed.json.
// Part of the stand-in server (StandInServer); no part of the app.
package standin;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stand-in's state: accounts and their users, sign-in tokens, customers (subscribers, visitors,
 * leads) and conversations with their messages and event rows. Every answer is built from this
 * state; every change is stored here and published on the account channel (private-<api_key>).
 * All methods are synchronized on the store.
 */
final class Store {
    static final int CONVERSATION_PAGE = 10;
    static final int MESSAGE_PAGE = 10;

    /** An HTTP failure: status code and message. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Something the inbox pages through: a conversation (by last message) or a message. */
    interface Keyed {
        String key();

        long time();
    }

    /** A writer for one page item. */
    interface View<T> {
        JSONObject of(T item) throws JSONException;
    }

    static final class Account {
        String apiKey;
        boolean beta;
        final List<User> users = new ArrayList<>();
    }

    static final class User {
        String id, email, password, name;
        Account account;
        boolean online;
        long onlineAt;
    }

    static final class Customer {
        String id, uid, kind, name, email, leadKey, signedUpAt, createdAt;
        Account account;
        JSONObject properties;
    }

    /** A message (event == null) or an event row (resolved, unresolved, assign, unassign). */
    static final class Msg implements Keyed {
        String id, from, content, event, by, target;
        long at;
        boolean delivered, opened;

        public String key() {
            return id;
        }

        public long time() {
            return at;
        }

        boolean fromCustomer() {
            return event == null && "customer".equals(from);
        }

        boolean fromTeam() {
            return event == null && !"customer".equals(from);
        }
    }

    static final class Conversation implements Keyed {
        String id, assignTo, status;
        Account account;
        Customer customer;
        String customerTyping = "not_typing";
        final List<Msg> msgs = new ArrayList<>();
        final Map<String, String> teamTyping = new LinkedHashMap<>();
        final Map<String, String> readBy = new LinkedHashMap<>();

        public String key() {
            return id;
        }

        public long time() {
            return last().at;
        }

        Msg last() {
            for (int i = msgs.size() - 1; i >= 0; i--) {
                if (msgs.get(i).event == null) {
                    return msgs.get(i);
                }
            }
            return msgs.get(0);
        }

        Msg lastFromTeam() {
            for (int i = msgs.size() - 1; i >= 0; i--) {
                if (msgs.get(i).fromTeam()) {
                    return msgs.get(i);
                }
            }
            return null;
        }

        boolean isUserReplied() {
            return !msgs.isEmpty() && last().fromTeam();
        }
    }

    private static final Comparator<Keyed> LATEST_FIRST = (a, b) -> a.time() != b.time()
            ? Long.compare(b.time(), a.time()) : b.key().compareTo(a.key());

    final long startedAt = System.currentTimeMillis();
    private final String base;
    private final Realtime realtime;
    private final SecureRandom random = new SecureRandom();
    private long keySeq = 1;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, Conversation> conversations = new LinkedHashMap<>();

    Store(JSONObject seed, String base, Realtime realtime) throws JSONException {
        this.base = base;
        this.realtime = realtime;
        JSONArray accountSeed = seed.getJSONArray("accounts");
        for (int i = 0; i < accountSeed.length(); i++) {
            JSONObject a = accountSeed.getJSONObject(i);
            Account account = new Account();
            account.apiKey = a.getString("api_key");
            account.beta = a.optBoolean("beta_access", true);
            JSONArray users = a.getJSONArray("users");
            for (int j = 0; j < users.length(); j++) {
                JSONObject u = users.getJSONObject(j);
                User user = new User();
                user.id = u.getString("id");
                user.email = u.getString("email");
                user.password = u.getString("password");
                user.name = u.getString("display_name");
                user.account = account;
                account.users.add(user);
            }
            accounts.put(account.apiKey, account);
        }
        JSONArray customerSeed = seed.getJSONArray("customers");
        for (int i = 0; i < customerSeed.length(); i++) {
            JSONObject c = customerSeed.getJSONObject(i);
            Customer customer = new Customer();
            customer.id = c.getString("id");
            customer.account = account(c.getString("account"));
            customer.kind = c.getString("kind");
            customer.email = c.optString("email", null);
            customer.leadKey = c.optString("lead_key", null);
            if (customer.email == null) {
                customer.email = customer.leadKey;
            }
            customer.uid = c.optString("uid", customer.email != null && customer.kind.equals("subscriber") ? customer.email : customer.id);
            customer.name = c.optString("display_name", customer.leadKey);
            customer.signedUpAt = seedTime(c.opt("signed_up_at"), false);
            customer.createdAt = seedTime(c.opt("created_at"), false);
            customer.properties = new JSONObject();
            JSONObject props = c.optJSONObject("properties");
            if (props != null) {
                for (String k : keys(props)) {
                    Object v = props.get(k);
                    customer.properties.put(k, v instanceof JSONObject ? seedTime(v, true) : v);
                }
            }
            customers.put(customer.id, customer);
        }
        JSONArray conversationSeed = seed.getJSONArray("conversations");
        for (int i = 0; i < conversationSeed.length(); i++) {
            JSONObject c = conversationSeed.getJSONObject(i);
            Conversation conversation = new Conversation();
            conversation.id = c.getString("id");
            conversation.customer = customers.get(c.getString("customer"));
            conversation.account = conversation.customer.account;
            conversation.assignTo = c.optString("assign_to", "all");
            conversation.status = c.optString("status", "open");
            JSONArray msgs = c.getJSONArray("messages");
            for (int j = 0; j < msgs.length(); j++) {
                JSONObject m = msgs.getJSONObject(j);
                Msg msg = new Msg();
                msg.at = startedAt - Math.round(m.getDouble("minutes_ago") * 60000);
                msg.id = newKey(msg.at);
                if (m.has("event")) {
                    msg.event = m.getString("event");
                    msg.by = m.getString("by");
                    msg.target = m.optString("to", m.optString("from", null));
                } else {
                    msg.from = m.getString("from");
                    msg.content = m.getString("text");
                    String seen = m.optString("seen");
                    msg.opened = seen.equals("opened");
                    msg.delivered = msg.opened || seen.equals("delivered");
                }
                conversation.msgs.add(msg);
            }
            Collections.sort(conversation.msgs, (a, b) -> Long.compare(a.at, b.at));
            conversations.put(conversation.id, conversation);
        }
        // When each customer was last heard from and last contacted follows from the conversations.
        for (Conversation c : conversations.values()) {
            for (Msg m : c.msgs) {
                if (m.event == null) {
                    noteContact(c.customer, m);
                }
            }
        }
    }

    // ---------------------------------------------------------------- sign-in, users

    synchronized JSONObject signIn(JSONObject body) throws JSONException {
        JSONObject given = body.optJSONObject("user");
        if (given == null) {
            throw new Fail(400, "user is required");
        }
        User user = userByEmail(given.optString("email"));
        if (user == null || !user.password.equals(given.optString("password"))) {
            throw new Fail(401, "Invalid email or password");
        }
        if (!user.account.beta) {
            throw new Fail(403, "This account has no beta access");
        }
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        tokens.put(token.toString(), user);
        JSONObject out = new JSONObject();
        out.put("X-User-Email", user.email);
        out.put("X-User-Token", token.toString());
        return out;
    }

    /** The signed-in user the two headers name, or 401. */
    synchronized User user(String email, String token) {
        User user = token == null ? null : tokens.get(token);
        if (user == null || email == null || !user.email.equalsIgnoreCase(email)) {
            throw new Fail(401, "Sign in first");
        }
        return user;
    }

    synchronized JSONObject setOnline(User caller, String userId, JSONObject body) throws JSONException {
        User target = member(caller.account, userId);
        if (target == null) {
            throw new Fail(404, "No such user");
        }
        target.online = body.optBoolean("online", true);
        target.onlineAt = System.currentTimeMillis();
        JSONObject out = new JSONObject();
        out.put("id", target.id);
        out.put("online", target.online);
        return out;
    }

    synchronized JSONObject userDetails(User u) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("api_key", u.account.apiKey);
        out.put("email", u.email);
        JSONObject sender = userRef(u);
        sender.put("type", "user");
        out.put("sender", sender);
        return out;
    }

    synchronized JSONArray team(User u) throws JSONException {
        JSONArray out = new JSONArray();
        for (User member : u.account.users) {
            out.put(userRef(member));
        }
        return out;
    }

    synchronized JSONObject counts(User u) throws JSONException {
        String apiKey = u.account.apiKey;
        JSONObject out = new JSONObject();
        for (User member : u.account.users) {
            out.put(member.id + "::" + apiKey + ":unreplied", unreplied(u.account, member.id));
        }
        out.put("all::" + apiKey + ":unreplied", unreplied(u.account, "all"));
        int resolved = 0;
        for (Conversation c : conversations.values()) {
            if (c.account == u.account && c.status.equals("resolved")) {
                resolved++;
            }
        }
        out.put("resolved", resolved);
        return out;
    }

    synchronized JSONObject pusherAuth(User u, String socketId, String channel) throws JSONException {
        if (socketId == null || channel == null) {
            throw new Fail(400, "socket_id and channel_name are required");
        }
        if (!channel.equals("private-" + u.account.apiKey)) {
            throw new Fail(403, "Not your account's channel");
        }
        realtime.rememberUser(socketId, u.id);
        JSONObject out = new JSONObject();
        out.put("auth", realtime.sign(socketId, channel));
        return out;
    }

    // ---------------------------------------------------------------- inbox

    /**
     * A page of conversations, latest activity first: type null or "" gives the open unassigned
     * ones, "resolved" the resolved ones, a user id the open ones assigned to that user.
     */
    synchronized JSONObject conversations(User u, String type, String lastKey) throws JSONException {
        List<Conversation> list = new ArrayList<>();
        for (Conversation c : conversations.values()) {
            if (c.account != u.account) {
                continue;
            }
            boolean wanted;
            if (type == null || type.isEmpty() || type.equals("all")) {
                wanted = c.status.equals("open") && c.assignTo.equals("all");
            } else if (type.equals("resolved")) {
                wanted = c.status.equals("resolved");
            } else {
                wanted = c.status.equals("open") && c.assignTo.equals(type);
            }
            if (wanted) {
                list.add(c);
            }
        }
        return page(list, lastKey, CONVERSATION_PAGE, "results", "last_sent_at", this::conversationView);
    }

    synchronized JSONObject conversation(User u, String id) throws JSONException {
        return conversationView(conversationOf(u, id));
    }

    /** A page of a conversation's messages and event rows, newest first; the root message is not among them. */
    synchronized JSONObject messages(User u, String id, String lastKey) throws JSONException {
        final Conversation c = conversationOf(u, id);
        final String viewer = u.id;
        return page(c.msgs.subList(1, c.msgs.size()), lastKey, MESSAGE_PAGE, "messages", "sent_at",
                m -> messageView(c, m, viewer));
    }

    synchronized JSONObject postTeamMessage(User u, String id, JSONObject body) throws JSONException {
        Conversation c = conversationOf(u, id);
        String content = body.optString("message_content");
        if (content.trim().isEmpty()) {
            throw new Fail(400, "message_content is required");
        }
        long now = System.currentTimeMillis();
        String key = body.optString("timestamp_key");
        if (key.isEmpty()) {
            key = newKey(now);
        }
        for (Msg m : c.msgs) {
            if (m.id.equals(key)) {
                return sentAt(m.at);
            }
        }
        boolean wasReplied = c.isUserReplied();
        Msg m = new Msg();
        m.id = key;
        m.at = now;
        m.from = u.id;
        m.content = content;
        c.msgs.add(m);
        c.teamTyping.remove(u.id);
        noteContact(c.customer, m);
        JSONObject event = messageView(c, m, null);
        event.put("conversation_key", c.id);
        event.put("timestamp_key", m.id);
        event.put("assign_to", c.assignTo);
        event.put("status", c.status);
        event.put("was_replied", wasReplied);
        publish(c, "pusherEventMessageReceiveFromInbox", event, u.id);
        return sentAt(m.at);
    }

    synchronized JSONObject teamTyping(User u, String id, JSONObject body) throws JSONException {
        Conversation c = conversationOf(u, id);
        String status = body.optString("status");
        if (!status.equals("typing") && !status.equals("nottyping")) {
            throw new Fail(400, "status must be typing or nottyping");
        }
        c.teamTyping.put(u.id, status);
        return ok();
    }

    synchronized JSONObject markAsRead(User u, String id, JSONObject body) throws JSONException {
        Conversation c = conversationOf(u, id);
        String key = body.optString("timestamp_key");
        if (key.isEmpty()) {
            throw new Fail(400, "timestamp_key is required");
        }
        c.readBy.put(u.id, key);
        return ok();
    }

    /** resolve: the body has resolved_by (now resolved) or unresolved_by (open again). */
    synchronized JSONObject resolve(User u, String id, JSONObject body) throws JSONException {
        Conversation c = conversationOf(u, id);
        String eventType;
        if (body.has("resolved_by")) {
            eventType = "resolved";
            c.status = "resolved";
        } else if (body.has("unresolved_by")) {
            eventType = "unresolved";
            c.status = "open";
        } else {
            throw new Fail(400, "resolved_by or unresolved_by is required");
        }
        addEvent(c, eventType, u.id, null);
        return conversationView(c);
    }

    synchronized JSONObject assign(User u, String id, JSONObject body) throws JSONException {
        Conversation c = conversationOf(u, id);
        User to = member(u.account, body.optString("assign_to"));
        if (to == null) {
            throw new Fail(400, "assign_to must be a team member");
        }
        c.assignTo = to.id;
        addEvent(c, "assign", u.id, to.id);
        return conversationView(c);
    }

    synchronized JSONObject unassign(User u, String id, JSONObject body) throws JSONException {
        Conversation c = conversationOf(u, id);
        User from = member(u.account, body.optString("unassigned_from"));
        String fromId = from != null ? from.id : c.assignTo;
        c.assignTo = "all";
        addEvent(c, "unassign", u.id, fromId);
        return conversationView(c);
    }

    // ---------------------------------------------------------------- profiles

    synchronized JSONObject visitor(User u, String id) throws JSONException {
        Customer c = customers.get(id);
        if (c == null || c.account != u.account || c.kind.equals("subscriber")) {
            throw new Fail(404, "No such visitor");
        }
        return visitorView(c);
    }

    synchronized JSONObject lead(User u, String leadKey) throws JSONException {
        for (Customer c : customers.values()) {
            if (c.account == u.account && c.kind.equals("lead") && c.leadKey.equals(leadKey)) {
                return visitorView(c);
            }
        }
        throw new Fail(404, "No such lead");
    }

    synchronized JSONObject subscriberProfile(User u, String id) throws JSONException {
        Customer c = customers.get(id);
        if (c == null || c.account != u.account || !c.kind.equals("subscriber")) {
            throw new Fail(404, "No such subscriber");
        }
        JSONObject out = new JSONObject();
        out.put("id", c.id);
        out.put("uid", c.uid);
        out.put("name", c.name);
        out.put("email", c.email);
        out.put("signed_up_at", c.signedUpAt);
        out.put("created_at", c.createdAt);
        JSONObject props = copy(c.properties);
        props.put("email", c.email);
        out.put("properties", props);
        return out;
    }

    // ---------------------------------------------------------------- the customer side (widget)

    /**
     * Starts a conversation: {"api_key" (default acc_demo), "subscriber": {"id"} of a known
     * customer, or {"uid"/"email", "display_name"} for a new subscriber, or {"is_visitor": true} (or
     * no subscriber) for a new visitor, "content"}.
     */
    synchronized JSONObject startConversation(JSONObject body) throws JSONException {
        Account account = account(body.optString("api_key", "acc_demo"));
        String content = body.optString("content");
        if (content.trim().isEmpty()) {
            throw new Fail(400, "content is required");
        }
        JSONObject s = body.optJSONObject("subscriber");
        Customer customer;
        if (s != null && s.has("id")) {
            customer = customers.get(s.getString("id"));
            if (customer == null || customer.account != account) {
                throw new Fail(404, "No such customer");
            }
        } else if (s == null || s.optBoolean("is_visitor")) {
            customer = new Customer();
            customer.id = "v-" + nextNumber(customers.keySet(), "v-", 8000);
            customer.kind = "visitor";
            customer.uid = customer.id;
            customer.name = "Visitor #" + customer.id.substring(2);
            customer.account = account;
            customer.properties = s != null && s.optJSONObject("properties") != null ? copy(s.getJSONObject("properties")) : new JSONObject();
            customers.put(customer.id, customer);
        } else {
            String uid = s.optString("uid", s.optString("email"));
            if (uid.isEmpty()) {
                throw new Fail(400, "subscriber needs an id, a uid or an email");
            }
            customer = null;
            for (Customer known : customers.values()) {
                if (known.account == account && known.kind.equals("subscriber") && known.uid.equals(uid)) {
                    customer = known;
                }
            }
            if (customer == null) {
                customer = new Customer();
                customer.id = String.valueOf(nextNumber(customers.keySet(), "", 501));
                customer.kind = "subscriber";
                customer.uid = uid;
                customer.email = s.optString("email", uid);
                customer.name = s.optString("display_name", s.optString("name", uid));
                customer.account = account;
                customer.signedUpAt = iso(System.currentTimeMillis(), false);
                customer.createdAt = customer.signedUpAt;
                customer.properties = s.optJSONObject("properties") != null ? copy(s.getJSONObject("properties")) : new JSONObject();
                customers.put(customer.id, customer);
            }
        }
        Conversation c = new Conversation();
        c.id = String.valueOf(nextNumber(conversations.keySet(), "", 1001));
        c.account = account;
        c.customer = customer;
        c.assignTo = "all";
        c.status = "open";
        conversations.put(c.id, c);
        addCustomerMessage(c, content);
        return conversationView(c);
    }

    /** {"content"}: a customer message; answers {"conversation_key","timestamp_key","sent_at"}. */
    synchronized JSONObject customerMessage(String id, JSONObject body) throws JSONException {
        Conversation c = conversationOf(null, id);
        String content = body.optString("content");
        if (content.trim().isEmpty()) {
            throw new Fail(400, "content is required");
        }
        Msg m = addCustomerMessage(c, content);
        JSONObject out = sentAt(m.at);
        out.put("conversation_key", c.id);
        out.put("timestamp_key", m.id);
        return out;
    }

    /** {"status": "typing" | "not_typing"}. */
    synchronized JSONObject customerTyping(String id, JSONObject body) throws JSONException {
        Conversation c = conversationOf(null, id);
        String status = body.optString("status");
        if (status.equals("nottyping")) {
            status = "not_typing";
        }
        if (!status.equals("typing") && !status.equals("not_typing")) {
            throw new Fail(400, "status must be typing or not_typing");
        }
        c.customerTyping = status;
        JSONObject event = new JSONObject();
        event.put("conversation_key", c.id);
        event.put("ns_typing_indicator", status);
        publish(c, "onTypingStatusChange", event, null);
        return ok();
    }

    /**
     * The customer reads the team's messages: {"status": "delivered" | "opened"}, or no status for
     * delivered then opened. Answers {"updated": number of status changes published}.
     */
    synchronized JSONObject customerRead(String id, JSONObject body) throws JSONException {
        Conversation c = conversationOf(null, id);
        String status = body.optString("status");
        String[] steps = status.isEmpty() ? new String[] {"delivered", "opened"} : new String[] {status};
        int updated = 0;
        for (String step : steps) {
            if (!step.equals("delivered") && !step.equals("opened")) {
                throw new Fail(400, "status must be delivered or opened");
            }
            for (Msg m : c.msgs) {
                if (!m.fromTeam() || (step.equals("delivered") ? m.delivered : m.opened)) {
                    continue;
                }
                m.delivered = true;
                m.opened = m.opened || step.equals("opened");
                JSONObject event = new JSONObject();
                event.put("conversation_key", c.id);
                event.put("timestamp_key", m.id);
                event.put("status", step);
                publish(c, "pusherEventMessageStatusChange", event, null);
                updated++;
            }
        }
        JSONObject out = new JSONObject();
        out.put("updated", updated);
        return out;
    }

    /** {"email"}: the conversation's visitor leaves an email and becomes a lead (lead_key = email). */
    synchronized JSONObject customerEmail(String id, JSONObject body) throws JSONException {
        Conversation c = conversationOf(null, id);
        String email = body.optString("email").trim();
        if (!email.contains("@")) {
            throw new Fail(400, "email is required");
        }
        Customer customer = c.customer;
        if (customer.kind.equals("subscriber")) {
            throw new Fail(409, "The customer is a subscriber, not a visitor");
        }
        customer.kind = "lead";
        customer.leadKey = email;
        customer.email = email;
        customer.name = email;
        JSONObject event = new JSONObject();
        event.put("visitor_key", customer.id);
        event.put("lead_key", email);
        publish(c, "onVisitorEmailCaptured", event, null);
        return conversationView(c);
    }

    /**
     * The conversation as the widget sees it: the conversation, every row oldest first (root
     * message included), the team's typing status per user id, the customer's typing status and
     * the team's read marks (user id -> timestamp_key of mark_as_read).
     */
    synchronized JSONObject widgetConversation(String id) throws JSONException {
        Conversation c = conversationOf(null, id);
        JSONObject out = new JSONObject();
        out.put("conversation", conversationView(c));
        out.put("messages", allMessages(c, null));
        out.put("team_typing", new JSONObject(c.teamTyping));
        out.put("customer_typing", c.customerTyping);
        out.put("read_by", new JSONObject(c.readBy));
        return out;
    }

    // ---------------------------------------------------------------- for tests

    synchronized boolean isUserOnline(String userId) {
        for (Account a : accounts.values()) {
            User u = member(a, userId);
            if (u != null) {
                return u.online;
            }
        }
        return false;
    }

    synchronized JSONObject conversationById(String id) throws JSONException {
        Conversation c = conversations.get(id);
        return c == null ? null : conversationView(c);
    }

    synchronized JSONArray allMessages(String id) throws JSONException {
        Conversation c = conversations.get(id);
        return c == null ? null : allMessages(c, null);
    }

    synchronized String demoSignIn() {
        for (Account a : accounts.values()) {
            if (a.beta && !a.users.isEmpty()) {
                return a.users.get(0).email + " / " + a.users.get(0).password;
            }
        }
        return "";
    }

    // ---------------------------------------------------------------- views

    private JSONObject conversationView(Conversation c) throws JSONException {
        Msg root = c.msgs.get(0);
        Msg last = c.last();
        Msg lastTeam = c.lastFromTeam();
        JSONObject v = new JSONObject();
        v.put("id", c.id);
        v.put("conversation_key", c.id);
        v.put("subscriber", customerRef(c.customer));
        v.put("root_content", root.content);
        v.put("sent_at", root.at);
        v.put("sender_avatar_url", avatar("customer-" + c.customer.id));
        v.put("last_content", last.content);
        v.put("last_sent_at", last.at);
        v.put("sender_type", last.fromTeam() ? "user" : "subscriber");
        v.put("is_user_replied", c.isUserReplied());
        v.put("was_replied", lastTeam != null);
        if (lastTeam != null) {
            v.put("last_replied_name", nameOf(c.account, lastTeam.from));
            JSONObject interaction = new JSONObject();
            interaction.put("opened", lastTeam.opened);
            interaction.put("delivered", lastTeam.delivered);
            v.put("user_interaction", interaction);
        }
        v.put("assign_to", c.assignTo);
        v.put("status", c.status);
        return v;
    }

    /** A message or event row; viewer (may be null) is who reads it, for "self" in event rows. */
    private JSONObject messageView(Conversation c, Msg m, String viewer) throws JSONException {
        JSONObject v = new JSONObject();
        v.put("id", m.id);
        v.put("conversation_key", c.id);
        v.put("sent_at", m.at);
        if (m.event != null) {
            v.put("is_message", false);
            v.put("event_type", m.event);
            v.put("upd_by", nameOf(c.account, m.by));
            String target = m.target == null ? null : (m.target.equals(viewer) ? "self" : nameOf(c.account, m.target));
            if (m.event.equals("assign")) {
                v.put("assigned_to", target);
            } else if (m.event.equals("unassign")) {
                v.put("unassigned_from", target);
            }
            return v;
        }
        v.put("is_message", true);
        v.put("content", m.content);
        JSONObject sender;
        if (m.fromCustomer()) {
            sender = new JSONObject();
            sender.put("id", c.customer.id);
            sender.put("type", "subscriber");
            sender.put("display_name", c.customer.name);
            sender.put("avatar_url", avatar("customer-" + c.customer.id));
        } else {
            User u = member(c.account, m.from);
            sender = userRef(u);
            sender.put("type", "user");
            JSONObject interaction = new JSONObject();
            interaction.put("delivered", m.delivered);
            interaction.put("opened", m.opened);
            v.put("subscriber_interaction", interaction);
            v.put("category", "default");
        }
        v.put("sender", sender);
        return v;
    }

    private JSONArray allMessages(Conversation c, String viewer) throws JSONException {
        JSONArray out = new JSONArray();
        for (Msg m : c.msgs) {
            out.put(messageView(c, m, viewer));
        }
        return out;
    }

    private JSONObject customerRef(Customer c) throws JSONException {
        JSONObject v = new JSONObject();
        v.put("id", c.id);
        v.put("uid", c.uid);
        v.put("display_name", c.name);
        v.put("avatar_url", avatar("customer-" + c.id));
        v.put("is_visitor", !c.kind.equals("subscriber"));
        v.put("lead_key", c.leadKey == null ? JSONObject.NULL : c.leadKey);
        return v;
    }

    private JSONObject visitorView(Customer c) throws JSONException {
        JSONObject v = new JSONObject();
        v.put("id", c.id);
        v.put("visitor_key", c.id);
        v.put("lead_key", c.leadKey == null ? JSONObject.NULL : c.leadKey);
        v.put("email", c.email == null ? JSONObject.NULL : c.email);
        v.put("properties", copy(c.properties));
        v.put("last_heard_from", c.properties.opt("last_heard_from"));
        v.put("last_contact", c.properties.opt("last_contact"));
        return v;
    }

    private JSONObject userRef(User u) throws JSONException {
        JSONObject v = new JSONObject();
        v.put("id", u.id);
        v.put("display_name", u.name);
        v.put("avatar_url", avatar("user-" + u.id));
        return v;
    }

    // ---------------------------------------------------------------- helpers

    private <T extends Keyed> JSONObject page(List<T> items, String lastKey, int size, String listName,
                                              String timeName, View<T> view) throws JSONException {
        List<T> sorted = new ArrayList<>(items);
        Collections.sort(sorted, LATEST_FIRST);
        int start = 0;
        if (lastKey != null && !lastKey.trim().isEmpty() && !lastKey.trim().equals("null")) {
            JSONObject key = new JSONObject(lastKey);
            long keyTime = key.getLong(timeName);
            String keyId = key.getString("id");
            while (start < sorted.size()) {
                T t = sorted.get(start);
                if (t.time() < keyTime || (t.time() == keyTime && t.key().compareTo(keyId) < 0)) {
                    break;
                }
                start++;
            }
        }
        int end = Math.min(sorted.size(), start + size);
        JSONArray list = new JSONArray();
        for (int i = start; i < end; i++) {
            list.put(view.of(sorted.get(i)));
        }
        JSONObject out = new JSONObject();
        out.put(listName, list);
        if (end < sorted.size()) {
            JSONObject next = new JSONObject();
            next.put("id", sorted.get(end - 1).key());
            next.put(timeName, sorted.get(end - 1).time());
            out.put("last_evaluated_key", next);
        } else {
            out.put("last_evaluated_key", JSONObject.NULL);
        }
        return out;
    }

    private Msg addCustomerMessage(Conversation c, String content) throws JSONException {
        boolean wasReplied = c.isUserReplied();
        Msg m = new Msg();
        m.at = System.currentTimeMillis();
        m.id = newKey(m.at);
        m.from = "customer";
        m.content = content;
        c.msgs.add(m);
        c.customerTyping = "not_typing";
        noteContact(c.customer, m);
        String apiKey = c.account.apiKey;
        JSONObject event = new JSONObject();
        event.put("conversation_key", c.id + "::" + apiKey);
        event.put("timestamp_key", m.id);
        event.put("sender_key", c.customer.id + "::" + apiKey);
        event.put("assignee_key", c.assignTo + "::" + apiKey);
        event.put("status", c.status);
        event.put("was_replied", wasReplied);
        JSONObject metadata = new JSONObject();
        metadata.put("content", content);
        event.put("metadata", metadata);
        publish(c, "pusherEventMessageReceiveFromCustomer", event, null);
        return m;
    }

    private void addEvent(Conversation c, String type, String by, String target) {
        Msg m = new Msg();
        m.at = System.currentTimeMillis();
        m.id = newKey(m.at);
        m.event = type;
        m.by = by;
        m.target = target;
        c.msgs.add(m);
    }

    /** Keeps the customer's last_heard_from / last_seen / last_contact in step with a message. */
    private void noteContact(Customer c, Msg m) throws JSONException {
        String when = iso(m.at, true);
        if (m.fromCustomer()) {
            if (later(when, c.properties.optString("last_heard_from"))) {
                c.properties.put("last_heard_from", when);
                if (c.kind.equals("subscriber")) {
                    c.properties.put("last_seen", when);
                }
            }
        } else if (later(when, c.properties.optString("last_contact"))) {
            c.properties.put("last_contact", when);
        }
    }

    private static boolean later(String a, String b) {
        return b == null || b.isEmpty() || a.compareTo(b) > 0;
    }

    private void publish(Conversation c, String event, JSONObject data, String exceptUserId) {
        realtime.publish("private-" + c.account.apiKey, event, data, exceptUserId);
    }

    private Conversation conversationOf(User u, String id) {
        Conversation c = conversations.get(id);
        if (c == null || (u != null && c.account != u.account)) {
            throw new Fail(404, "No such conversation");
        }
        return c;
    }

    private Account account(String apiKey) {
        Account a = accounts.get(apiKey);
        if (a == null) {
            throw new Fail(404, "No such account");
        }
        return a;
    }

    private User userByEmail(String email) {
        for (Account a : accounts.values()) {
            for (User u : a.users) {
                if (u.email.equalsIgnoreCase(email.trim())) {
                    return u;
                }
            }
        }
        return null;
    }

    private static User member(Account a, String id) {
        for (User u : a.users) {
            if (u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    private static String nameOf(Account a, String userId) {
        User u = member(a, userId);
        return u == null ? userId : u.name;
    }

    private int unreplied(Account a, String assignee) {
        int n = 0;
        for (Conversation c : conversations.values()) {
            if (c.account == a && c.status.equals("open") && c.assignTo.equals(assignee) && !c.isUserReplied()) {
                n++;
            }
        }
        return n;
    }

    private String avatar(String name) {
        return base + "/avatars/" + name + ".png";
    }

    /** A message id as the app makes them: the time in ms, then 12 hex characters. */
    private String newKey(long at) {
        return at + String.format("%012x", keySeq++);
    }

    private static int nextNumber(Iterable<String> ids, String prefix, int first) {
        int next = first;
        for (String id : ids) {
            if (id.startsWith(prefix)) {
                try {
                    next = Math.max(next, Integer.parseInt(id.substring(prefix.length())) + 1);
                } catch (NumberFormatException e) {
                    // not a numbered id
                }
            }
        }
        return next;
    }

    private static JSONObject ok() throws JSONException {
        JSONObject out = new JSONObject();
        out.put("success", true);
        return out;
    }

    private static JSONObject sentAt(long at) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("sent_at", at);
        return out;
    }

    static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }

    static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    /** UTC timestamp text: with milliseconds (yyyy-MM-ddTHH:mm:ss.SSSZ) or without. */
    static String iso(long at, boolean millis) {
        SimpleDateFormat f = new SimpleDateFormat(millis ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(at));
    }

    /** A seed time {"minutes_ago": n} or {"days_ago": n} as timestamp text; other values as they are. */
    String seedTime(Object v, boolean millis) {
        if (v instanceof JSONObject) {
            JSONObject t = (JSONObject) v;
            double minutes = t.optDouble("minutes_ago", 0) + t.optDouble("days_ago", 0) * 1440;
            return iso(startedAt - Math.round(minutes * 60000), millis);
        }
        return v == null ? null : String.valueOf(v);
    }
}
