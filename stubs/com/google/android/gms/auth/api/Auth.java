/*
 * Stand-in for Play services' Google sign-in API (a sign-in service, not served). The sign-in
 * intent opens Play services' sign-in screen (ACTION_SIGN_IN in package com.google.android.gms)
 * with the requested client id; the screen answers with EXTRA_ID_TOKEN, the account's ID token,
 * or with no account.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Only the ID token from the sign-in screen's extra comes back; unlike Play services, no signed-in
 * account is kept between calls.
 */
public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {
        public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
        public static final String EXTRA_CLIENT_ID = "client_id";
        public static final String EXTRA_REQUEST_EMAIL = "request_email";
        public static final String EXTRA_ID_TOKEN = "id_token";

        private SignInApi() {
        }

        public Intent getSignInIntent(GoogleApiClient client) {
            GoogleSignInOptions options = client.getApiOptions(GOOGLE_SIGN_IN_API);
            return new Intent(ACTION_SIGN_IN)
                    .setPackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE)
                    .putExtra(EXTRA_CLIENT_ID, options.getServerClientId())
                    .putExtra(EXTRA_REQUEST_EMAIL, options.isEmailRequested());
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String idToken = data != null ? data.getStringExtra(EXTRA_ID_TOKEN) : null;
            if (idToken == null) {
                return new GoogleSignInResult(null, new Status(CommonStatusCodes.CANCELED, "No account was chosen"));
            }
            return new GoogleSignInResult(new GoogleSignInAccount(idToken), Status.RESULT_SUCCESS);
        }

        /**
         * Ignores the client and does nothing, then reports success; the library's signOut clears
         * the signed-in account.
         */
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }
    }
}
