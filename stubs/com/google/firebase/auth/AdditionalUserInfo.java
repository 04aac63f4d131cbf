/*
 * Stand-in for Firebase Auth's AdditionalUserInfo (not served): the provider, with no user name
 * or profile.
 */
package com.google.firebase.auth;

import java.util.Collections;
import java.util.Map;

public class AdditionalUserInfo {
    private final String providerId;

    AdditionalUserInfo(String providerId) {
        this.providerId = providerId;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getUsername() {
        return null;
    }

    public Map<String, Object> getProfile() {
        return Collections.emptyMap();
    }
}
