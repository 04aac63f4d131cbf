/*
 * Stand-in for Firebase Auth's user (not served): a user signed in through one provider, who has
 * no profile beyond the uid.
 */
package com.google.firebase.auth;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

/**
 * Every profile getter gives null and isAnonymous is fixed false, whereas Firebase reports the
 * provider's profile and anonymous users.
 */
public class FirebaseUser implements UserInfo {
    private final String uid;
    private final String providerId;

    FirebaseUser(String uid, String providerId) {
        this.uid = uid;
        this.providerId = providerId;
    }

    public boolean isAnonymous() {
        return false;
    }

    public List<String> getProviders() {
        return Collections.singletonList(providerId);
    }

    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(this);
    }

    @Override
    public String getUid() {
        return uid;
    }

    @Override
    public String getProviderId() {
        return providerId;
    }

    @Override
    public String getDisplayName() {
        return null;
    }

    @Override
    public String getEmail() {
        return null;
    }

    @Override
    public String getPhoneNumber() {
        return null;
    }

    @Override
    public Uri getPhotoUrl() {
        return null;
    }
}
