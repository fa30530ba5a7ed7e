// Stand-in for the realtime service (Pusher, protocol 7) that the app subscribes to, which cannot be
// had here. Part of the stand-in server (StandInServer); no part of the app.
package standin;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A WebSocket server speaking Pusher protocol 7 on /app/{key}: pusher:connection_established with a
 * socket_id, pusher:subscribe with the channel auth checked (key:hex HMAC-SHA256 of
 * "socket_id:channel_name"), pusher_internal:subscription_succeeded, pusher:ping/pong, client events
 * relayed to the channel's other subscribers (private channels only), and server events published
 * by the store. Event data is always sent as a JSON string.
 */
final class Realtime extends WebSocketServer {
    private final String appKey;
    private final String secret;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private final AtomicLong nextSocket = new AtomicLong(1000 + new Random().nextInt(9000));
    /** socket_id -> id of the signed-in user whose app asked /pusher/auth for it. */
    private final Map<String, String> userBySocket = new ConcurrentHashMap<>();

    /** What one open socket is: its id and the channels it joined. */
    private static final class Client {
        final String socketId;
        final Set<String> channels = ConcurrentHashMap.newKeySet();

        Client(String socketId) {
            this.socketId = socketId;
        }
    }

    Realtime(String appKey, String secret) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.appKey = appKey;
        this.secret = secret;
        setReuseAddr(true);
    }

    void startAndWait() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("realtime server did not start");
        }
        if (startError != null) {
            throw startError;
        }
    }

    /** The auth value the app's channel authorizer must hand back for this socket and channel. */
    String sign(String socketId, String channel) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] sig = mac.doFinal((socketId + ":" + channel).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : sig) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return appKey + ":" + hex;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Remembers which user a socket belongs to (learnt from the user headers of /pusher/auth). */
    void rememberUser(String socketId, String userId) {
        userBySocket.put(socketId, userId);
    }

    /**
     * Sends a server event to every socket subscribed to the channel, except the sockets of
     * exceptUserId (null: no exception).
     */
    void publish(String channel, String event, JSONObject data, String exceptUserId) {
        for (WebSocket conn : getConnections()) {
            Client client = conn.getAttachment();
            if (client == null || !client.channels.contains(channel)) {
                continue;
            }
            if (exceptUserId != null && exceptUserId.equals(userBySocket.get(client.socketId))) {
                continue;
            }
            send(conn, event, channel, data.toString());
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        if (!path.equals("/app/" + appKey)) {
            sendError(conn, 4001, "App key not in use: " + path);
            conn.close(4001, "App key not in use");
            return;
        }
        Client client = new Client(nextSocket.getAndIncrement() + "." + (100000 + new Random().nextInt(900000)));
        conn.setAttachment(client);
        try {
            JSONObject data = new JSONObject();
            data.put("socket_id", client.socketId);
            data.put("activity_timeout", 120);
            send(conn, "pusher:connection_established", null, data.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        Client client = conn.getAttachment();
        if (client == null) {
            return;
        }
        try {
            JSONObject message = new JSONObject(text);
            String event = message.optString("event");
            if (event.equals("pusher:ping")) {
                send(conn, "pusher:pong", null, "{}");
            } else if (event.equals("pusher:subscribe")) {
                JSONObject data = dataObject(message);
                String channel = data.optString("channel");
                if (channel.isEmpty() || channel.startsWith("presence-")) {
                    sendError(conn, 4009, "Unsupported channel: " + channel);
                } else if (channel.startsWith("private-") && !sign(client.socketId, channel).equals(data.optString("auth"))) {
                    sendError(conn, 4009, "Invalid signature for channel " + channel);
                } else {
                    client.channels.add(channel);
                    send(conn, "pusher_internal:subscription_succeeded", channel, "{}");
                }
            } else if (event.equals("pusher:unsubscribe")) {
                client.channels.remove(dataObject(message).optString("channel"));
            } else if (event.startsWith("client-")) {
                String channel = message.optString("channel");
                if (!channel.startsWith("private-") || !client.channels.contains(channel)) {
                    sendError(conn, 4301, "Client events are only accepted on subscribed private channels");
                    return;
                }
                JSONObject relay = new JSONObject();
                relay.put("event", event);
                relay.put("channel", channel);
                relay.put("data", message.opt("data") == null ? "{}" : message.opt("data"));
                String out = relay.toString();
                for (WebSocket other : getConnections()) {
                    Client otherClient = other.getAttachment();
                    if (other != conn && otherClient != null && otherClient.channels.contains(channel) && other.isOpen()) {
                        other.send(out);
                    }
                }
            }
        } catch (JSONException e) {
            sendError(conn, 4200, "Malformed message");
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Client client = conn.getAttachment();
        if (client != null) {
            userBySocket.remove(client.socketId);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        }
    }

    /** The "data" of a protocol message, sent either as an object or as a JSON string. */
    private static JSONObject dataObject(JSONObject message) throws JSONException {
        Object data = message.opt("data");
        if (data instanceof JSONObject) {
            return (JSONObject) data;
        }
        if (data instanceof String && ((String) data).trim().startsWith("{")) {
            return new JSONObject((String) data);
        }
        return new JSONObject();
    }

    private static void send(WebSocket conn, String event, String channel, String data) {
        try {
            JSONObject out = new JSONObject();
            out.put("event", event);
            if (channel != null) {
                out.put("channel", channel);
            }
            out.put("data", data);
            if (conn.isOpen()) {
                conn.send(out.toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendError(WebSocket conn, int code, String message) {
        try {
            JSONObject data = new JSONObject();
            data.put("code", code);
            data.put("message", message);
            send(conn, "pusher:error", null, data.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
