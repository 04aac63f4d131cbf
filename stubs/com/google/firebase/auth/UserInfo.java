/*
 * Stand-in for Firebase Auth's UserInfo (not served): a user's profile at one provider.
 */
package com.google.firebase.auth;

import android.net.Uri;

public interface UserInfo {
    String getUid();

    String getProviderId();

    String getDisplayName();

    String getEmail();

    String getPhoneNumber();

    Uri getPhotoUrl();
}
