/*
 * Bridges web-side sign-in and sign-out requests to Firebase Authentication through Google and
 * Facebook login. execute reads whether to sign in and which provider to use, then hands the work
 * to one shared Authentication object per provider; each one holds the pending callback until its
 * asynchronous login or logout finishes. AuthResult turns the outcome into a JSON pair for the
 * completion. A static flag lets only one operation run at a time, and onActivityStart must run
 * before execute so each provider is bound to the current activity.
 */
package com.elvivo.neomobile.lib.modules;

import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.AdditionalUserInfo;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.elvivo.neomobile.R;
import com.elvivo.neomobile.lib.NeoBridgeModule;
import com.elvivo.neomobile.lib.NeoJsonCompletion;
import com.elvivo.neomobile.lib.NeoSession;
import com.elvivo.neomobile.ui.BaseActivity;
import com.elvivo.neomobile.utils.Callback;
import com.elvivo.neomobile.utils.JSONUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationModule extends NeoBridgeModule.Base implements NeoBridgeModule.AsyncExec, NeoBridgeModule.Activity {
    /**
     * Static, so every instance of this module reads and changes the same Firebase sign-in state.
     */
    private static final FirebaseAuth auth = FirebaseAuth.getInstance();

    private static final String PROVIDER_GOOGLE = "google.com";
    private static final String PROVIDER_FACEBOOK = "facebook.com";
    /**
     * Each provider object is stored under two keys: the short name the web side passes to sign
     * in, and the Firebase provider id that sign-out reads back from the current user.
     */
    private static final Map<String, Authentication> authentications;

    static {
        Authentication googleAuth = new GoogleAuthentication();
        Authentication facebookAuth = new FacebookAuthentication();

        authentications = new HashMap<>();
        authentications.put("google", googleAuth);
        authentications.put("facebook", facebookAuth);
        authentications.put(PROVIDER_GOOGLE, googleAuth);
        authentications.put(PROVIDER_FACEBOOK, facebookAuth);
    }

    /**
     * Shared gate across all module instances: execute claims it with compareAndSet and releases
     * it only after a result has been sent, so a second request made meanwhile is turned away.
     */
    private static final AtomicBoolean isAuthenticating = new AtomicBoolean(false);
    private static final AtomicBoolean isInitiated = new AtomicBoolean(false);

    public void onInitialize(NeoSession session, Map<String, Object> options) {
        super.onInitialize(session, options);
    }

    /**
     * The map holds each provider object twice, so each is visited twice; the second visit finds
     * it bound to the same activity and does nothing. When the activity has changed, destroy first
     * fails any pending callback and drops the old binding, then init binds the new activity.
     */
    public void onActivityStart() {
        for (Authentication authentication : authentications.values()) {
            if (!authentication.isInit()) {
                authentication.init (session.getActivity());
            } else if (!authentication.checkActivity (session.getActivity())) {
                authentication.destroy();
                authentication.init(session.getActivity());
            }
        }
    }

    public void onActivityStop() {

    }

    /**
     * Arguments are [signin flag, provider name]; the provider name is only read when signing in.
     */
    public void execute(JSONArray args, NeoJsonCompletion completion) throws JSONException {
        BaseActivity activity = session.getActivity();

        // A missing activity and a request already running are both rejected here, and the gate is
        // left untouched.
        if (activity == null || !isAuthenticating.compareAndSet(false, true)) {
            AuthResult.fail().error("Authenticating in progress").complete(completion);
            return;
        }

        try {
            final boolean signin = args.getBoolean(0);
            final String authType = args.optString(1);

            if (signin) {
                // The gate is released only once the provider reports back, which may be long
                // after execute returns.
                final Callback<AuthResult> authCallback = result -> {
                    result.complete (completion);
                    isAuthenticating.set(false);
                };
                // An unknown provider name gives null here, and the NullPointerException that
                // follows reaches the catch below, which releases the gate and reports
                // "Authenticating failed".
                Authentication authentication = authentications.get(authType);
                authentication.authenticate(activity, authCallback);
            } else if (auth.getCurrentUser() != null){
                // Provider ids are read before signOut, because they come from the current user
                // and signOut clears that user.
                List<String> providerIds = auth.getCurrentUser().getProviders();
                auth.signOut();
                // One callback is shared by every provider, and only the last report completes.
                // With google.com and facebook.com linked, the counter starts at 2; the first
                // report leaves 1 and is dropped, and the second reaches 0, completes the call and
                // releases the gate.
                final AtomicInteger counter = new AtomicInteger(providerIds.size());
                final Callback<AuthResult> authCallback = result -> {
                        if (counter.decrementAndGet() <= 0) {
                            result.complete(completion);
                            isAuthenticating.set(false);
                        }
                    };

                for (String providerId : providerIds) {
                    Authentication authentication = authentications.get (providerId);
                    authentication.deauthenticate(activity, authCallback);
                }
            } else {
                // No user is signed in, so sign-out is done at once.
                isAuthenticating.set(false);
                AuthResult.done().complete(completion);
            }
        } catch (Exception ex) {
            // Any exception, including a bad argument type, frees the gate so that later requests
            // are not blocked for good.
            isAuthenticating.set(false);
            AuthResult.fail().error("Authenticating failed").complete(completion);
        }
    }

    /**
     * Signs in through the Google Sign-In API, then exchanges the Google ID token for a Firebase
     * credential.
     */
    protected static class GoogleAuthentication extends Authentication {
        private GoogleApiClient googleApiClient;

        @Override
        protected void init(BaseActivity activity) {
            super.init(activity);

            // The client is built once and reused until destroy clears it.
            if (googleApiClient == null) {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(activity.getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();

                // Auto-manage ties the client's connection to the activity's lifecycle under
                // client id 1000. If the connection fails while a request is pending, that request
                // is failed and cleared.
                googleApiClient = new GoogleApiClient.Builder(activity)
                    .enableAutoManage(activity, 1000 /* clientId */, connectionResult -> {
                        if (callback != null) {
                            callback.call(AuthResult.fail().error("connectionFailed"));
                            callback = null;
                        }
                    })
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
            }
        }

        @Override
        protected void destroy() {
            if (googleApiClient != null) {
                // This must run before super.destroy, which sets activity to null, because
                // stopAutoManage needs the activity the client was managed with.
                googleApiClient.stopAutoManage(activity);
                googleApiClient = null;
            }

            super.destroy();
        }

        /**
         * On success, the result carries the provider id, the Google ID token, the Firebase user
         * and the additional user info. AuthResult.toJSON reads all of these when a user is
         * present.
         */
        private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
            String token = acct.getIdToken();

            AuthCredential credential = GoogleAuthProvider.getCredential(token, null);
            auth.signInWithCredential(credential)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        FirebaseUser firebaseUser = task.getResult().getUser();
                        AdditionalUserInfo additionalUserInfo = task.getResult().getAdditionalUserInfo();
                        callback.call(AuthResult.done().providerId(PROVIDER_GOOGLE).providerToken(token).user(firebaseUser).additionalUserInfo(additionalUserInfo));
                        callback = null;
                    } else {
                        callback.call(AuthResult.fail().exception(task.getException()));
                        callback = null;
                    }
                });
        }

        /**
         * Stores the callback first, because the Firebase step and connection failures report
         * through the field and not through the parameter.
         */
        @Override
        protected void authenticate(BaseActivity activity, Callback<AuthResult> callback) {
            setCallback(callback);

            Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);

            // Uses BaseActivity's own overload that takes a result handler, so the sign-in result
            // comes back to this lambda.
            activity.startActivityForResult(signInIntent, (resultCode, data) -> {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    // Google Sign In was successful, authenticate with Firebase
                    GoogleSignInAccount account = result.getSignInAccount();
                    firebaseAuthWithGoogle(account);
                } else {
                    // Google Sign In failed, report the status
                    callback.call(AuthResult.fail().error(result.getStatus().getStatusCode(), result.getStatus().getStatusMessage()));
                    // Clears the stored callback so that a later connection failure or destroy
                    // cannot report this request a second time.
                    setCallback(null);
                }
            });
        }

        /**
         * Reports success whatever status the Google sign-out returns.
         */
        @Override
        protected void deauthenticate(BaseActivity activity, Callback<AuthResult> callback) {
            setCallback(callback);
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(status -> {
                callback.call(AuthResult.done());
                setCallback(null);
            });
        }
    }

    /**
     * Signs in through the Facebook LoginManager. It also intercepts activity results, because the
     * login result reaches the app through the activity.
     */
    protected static class FacebookAuthentication extends Authentication implements BaseActivity.ActivityResultInterceptor {
        private CallbackManager callbackManager;

        @Override
        protected void init(BaseActivity activity) {
            super.init(activity);

            // A new CallbackManager is created on every init; destroy unregisters the old one, so
            // only one is registered at a time.
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    handleFacebookAccessToken(loginResult.getAccessToken());
                }

                @Override
                public void onCancel() {
                    callback.call(AuthResult.fail());
                    callback = null;
                }

                @Override
                public void onError(FacebookException error) {
                    callback.call(AuthResult.fail().exception(error));
                    callback = null;
                }
            });

            // Without this registration, callbackManager would never see the login activity's
            // result, and no callback below would fire.
            activity.addActivityResultInterceptor (this);
        }

        @Override
        protected void destroy() {
            // Reads activity before super.destroy sets it to null.
            LoginManager.getInstance().unregisterCallback (callbackManager);
            activity.removeActivityResultInterceptor (this);
            callbackManager = null;

            super.destroy();
        }

        /**
         * Returns true only when the Facebook manager handled the result, so that other
         * interceptors can see results it did not handle.
         */
        @Override
        public boolean onActivityResult (int requestCode, int resultCode, Intent data) {
            return callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        /**
         * Exchanges the Facebook access token for a Firebase credential; the raw token string is
         * also returned to the caller as providerToken.
         */
        private void handleFacebookAccessToken(AccessToken token) {
            final String providerToken = token.getToken();
            AuthCredential credential = FacebookAuthProvider.getCredential(providerToken);
            auth.signInWithCredential(credential).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    FirebaseUser firebaseUser = task.getResult().getUser();
                    AdditionalUserInfo additionalUserInfo = task.getResult().getAdditionalUserInfo();
                    callback.call(AuthResult.done().providerId(PROVIDER_FACEBOOK).providerToken(providerToken).user(firebaseUser).additionalUserInfo(additionalUserInfo));
                    callback = null;
                } else {
                    callback.call(AuthResult.fail().exception(task.getException()));
                    callback = null;
                }
            });
        }

        @Override
        protected void authenticate (BaseActivity activity, Callback<AuthResult> callback) {
            setCallback(callback);
            // Any existing Facebook token is logged out first, so the login below starts from no
            // session.
            AccessToken fbToken = AccessToken.getCurrentAccessToken();
            if (fbToken != null) {
                LoginManager.getInstance().logOut();
            }
            // The result arrives later through the callback registered in init, by way of
            // onActivityResult.
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("user_photos", "email", "user_birthday", "public_profile"));
        }

        /**
         * Unlike Google, this completes at once, because logOut here is synchronous.
         */
        @Override
        protected void deauthenticate (BaseActivity activity, Callback<AuthResult> callback) {
            setCallback(callback);
            LoginManager.getInstance().logOut();
            callback.call (AuthResult.done());
            setCallback(null);
        }

    }

    /**
     * Base for each provider: activity being non-null means it is bound, and callback holds the
     * one request in progress. Each success or failure path clears callback after calling it, so
     * one request is reported once.
     */
    protected static abstract class Authentication {
        protected BaseActivity activity;
        protected Callback<AuthResult> callback;

        protected void init(BaseActivity activity) {
            this.activity = activity;
            this.callback = null;
        }

        /**
         * A request still pending when the binding is dropped is reported as a plain failure, so
         * the caller is not left waiting.
         */
        protected void destroy() {
            activity = null;

            if (callback != null) {
                callback.call(AuthResult.fail());
                callback = null;
            }
        }

        protected boolean isInit() {
            return activity != null;
        }

        /**
         * Compares by identity, so a recreated activity counts as a different one.
         */
        public boolean checkActivity(BaseActivity activity) {
            return this.activity == activity;
        }

        protected void setCallback(Callback<AuthResult> callback) {
            this.callback = callback;
        }

        /**
         * Runs authenticate again with the stored activity and callback.
         */
        protected void retry() {
            authenticate (activity, callback);
        }

        protected abstract void authenticate (BaseActivity activity, Callback<AuthResult> callback);
        protected abstract void deauthenticate (BaseActivity activity, Callback<AuthResult> callback);
    }

    /**
     * Result builder. The static constructors fix success or failure, and the chained setters fill
     * in details before complete sends the result.
     */
    protected static class AuthResult {
        private boolean result;
        private String providerToken;
        private String providerId;
        private FirebaseUser firebaseUser;
        private AdditionalUserInfo additionalUserInfo;
        private Throwable throwable;
        private String errorCode;
        private String errorMessage;

        private AuthResult(boolean result) {
            this.result = result;
        }

        public static AuthResult done() {
            return new AuthResult(true);
        }

        public static AuthResult fail() {
            return new AuthResult(false);
        }

        public AuthResult providerToken(String providerToken) {
            this.providerToken = providerToken;
            return this;
        }

        public AuthResult providerId(String providerId) {
            this.providerId = providerId;
            return this;
        }

        public AuthResult user(FirebaseUser firebaseUser) {
            this.firebaseUser = firebaseUser;
            return this;
        }

        public AuthResult additionalUserInfo(AdditionalUserInfo additionalUserInfo) {
            this.additionalUserInfo = additionalUserInfo;
            return this;
        }

        public AuthResult exception(Throwable exception) {
            this.throwable = exception;
            return this;
        }

        /**
         * Numeric codes are stored as text, so that toJSON writes every code as a string; for
         * example, code 12501 becomes "12501".
         */
        public AuthResult error(int code, String message) {
            this.errorCode = String.valueOf (code);
            this.errorMessage = message;
            return this;
        }

        public AuthResult error(String message) {
            this.errorMessage = message;
            return this;
        }

        public AuthResult error(Long code, String message) {
            this.errorCode = String.valueOf (code);
            this.errorMessage = message;
            return this;
        }

        public AuthResult error(String code, String message) {
            this.errorCode = code;
            this.errorMessage = message;
            return this;
        }

        /**
         * A success with a user gives credential, user and additionalUserInfo objects. A success
         * without a user, as in sign-out, gives an empty object. A failure gives an error object
         * and, when an exception is set, an exception object too.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject obj = new JSONObject();

            if (this.result) {
                if (firebaseUser != null) {
                    JSONObject credential = new JSONObject();
                    credential.put ("providerToken", providerToken);
                    credential.put ("providerId", providerId);
                    obj.put ("credential", credential);

                    JSONObject user = new JSONObject();
                    user.put("isAnonymous", firebaseUser.isAnonymous());
                    user.put("displayName", firebaseUser.getDisplayName());
                    user.put("email", firebaseUser.getEmail());
                    user.put("phoneNumber", firebaseUser.getPhoneNumber());
                    user.put("photoUrl", firebaseUser.getPhotoUrl());
                    user.put("uid", firebaseUser.getUid());

                    JSONArray providerData = new JSONArray();
                    for (UserInfo userInfo : firebaseUser.getProviderData()) {
                        JSONObject userInfoData = new JSONObject();
                        userInfoData.put("displayName", userInfo.getDisplayName());
                        userInfoData.put("email", userInfo.getEmail());
                        userInfoData.put("phoneNumber", userInfo.getPhoneNumber());
                        userInfoData.put("photoUrl", userInfo.getPhotoUrl());
                        userInfoData.put("providerId", userInfo.getProviderId());
                        userInfoData.put("uid", userInfo.getUid());
                        providerData.put(userInfoData);
                    }
                    user.put("providerData", providerData);

                    obj.put ("user", user);

                    // Relies on additionalUserInfo being set whenever a user is set; both sign-in
                    // paths set them together.
                    JSONObject additionalUserInfo = new JSONObject();
                    additionalUserInfo.put("providerId", AuthResult.this.additionalUserInfo.getProviderId());
                    additionalUserInfo.put("username", AuthResult.this.additionalUserInfo.getUsername());
                    additionalUserInfo.put("profile", JSONUtils.toJSON(AuthResult.this.additionalUserInfo.getProfile()));
                    obj.put("additionalUserInfo", additionalUserInfo);
                }
            } else {
                // The message is written even when it is null, and the code only when one was
                // given.
                JSONObject exception = new JSONObject();

                if (this.throwable != null) {
                    exception.put("class", throwable.getClass().getName());
                    exception.put("message", throwable.getLocalizedMessage());
                    exception.put("providerId", providerId);
                    obj.put ("exception", exception);
                }

                JSONObject error = new JSONObject();

                if (this.errorCode != null) {
                    error.put ("code", errorCode);
                }

                error.put ("message", errorMessage);
                obj.put ("error", error);
            }

            return obj;
        }

        /**
         * Follows the [success, error] pair convention: success sends [json, null] and failure
         * sends [null, json].
         */
        public void complete(NeoJsonCompletion completion) {
            JSONArray jsonArray = null;

            try {
                if (this.result) {
                    jsonArray = JSONUtils.arrayOf(this.toJSON(), null);
                } else {
                    jsonArray = JSONUtils.arrayOf(null, this.toJSON());
                }
            } catch (JSONException e) {
                // If serialising fails, the completion gets null and not a partial array.
                this.result = false;
                Log.e("JSON", "", e);
            }

            if (jsonArray != null) {
                completion.complete (jsonArray);
            } else {
                completion.complete(null);
            }
        }
    }
}
