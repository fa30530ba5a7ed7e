package com.draranix.api.auth;

/**
 * The API key and secret token the SDK client signs its requests with.
 */
public class DraranixCredentials {
    private final String apiKey;
    private final String secretToken;

    public DraranixCredentials(String apiKey, String secretToken) {
        this.apiKey = apiKey;
        this.secretToken = secretToken;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getSecretToken() {
        return secretToken;
    }
}
