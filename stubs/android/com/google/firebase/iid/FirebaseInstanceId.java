// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which no registry serves here.
// It holds only the members the app calls, written from those calls.
package com.google.firebase.iid;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out push tokens made on this device: one random token per sender id and scope, kept in
 * memory until deleteToken.
 */
public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, String> tokens = new HashMap<>();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    private FirebaseInstanceId() {
    }

    public synchronized String getToken(String senderId, String scope) throws IOException {
        String key = senderId + "|" + scope;
        String token = tokens.get(key);
        if (token == null) {
            StringBuilder builder = new StringBuilder("device-");
            for (int i = 0; i < 32; i++) {
                builder.append(Character.forDigit(RANDOM.nextInt(16), 16));
            }
            token = builder.toString();
            tokens.put(key, token);
        }
        return token;
    }

    public synchronized void deleteToken(String senderId, String scope) throws IOException {
        tokens.remove(senderId + "|" + scope);
    }
}
