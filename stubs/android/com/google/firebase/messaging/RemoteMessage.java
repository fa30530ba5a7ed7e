// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging), which no registry serves here.
// It holds only the members the app calls, written from those calls.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One push message: its sender and its data. The public constructor stands in for the push system
 * delivering a message.
 */
public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(data));
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
