/*
 * Tests the authentication module: sign-in through Google or Facebook, sign-out, and the JSON its
 * results send back to the page. Each call's result reaches the page as one callback script
 * holding [result, error]. Only one sign-in may run at a time, and every call must complete
 * exactly once, even when a new activity starts in between. The last test builds AuthResult values
 * directly and checks their JSON.
 */
package com.elvivo.neomobile.lib.modules;

import static com.elvivo.neomobile.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.elvivo.neomobile.PageShadow;
import com.elvivo.neomobile.R;
import com.elvivo.neomobile.ui.WebViewActivity;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void googleSignInGivesTheUserOneCallAtATimeAndSignOutCompletes() throws Exception {
        WebViewActivity activity = start(launcher()).get();
        WebView main = webView(activity);
        PageShadow page = page(main);

        // The arguments are [true, provider] to sign in and [false] to sign out.
        bridge(main, "executeAsync", "authentication", "[true,\"google\"]", "1");
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Auth.SignInApi.ACTION_SIGN_IN, signIn.getAction());
        // The sign-in intent carries the app's web client id from resources.
        assertEquals(activity.getString(R.string.default_web_client_id), signIn.getStringExtra(Auth.SignInApi.EXTRA_CLIENT_ID));
        // The ID token returned here comes back as the credential's providerToken, and a Firebase
        // user is signed in.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(Auth.SignInApi.EXTRA_ID_TOKEN, "google-id-token"));
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The done result is the first array element, with the credential first and the user after
        // it.
        assertTrue(page.ran("__neobridge.__callback(\"1\", [{\"credential\":{\"providerToken\":\"google-id-token\",\"providerId\":\"google.com\"},\"user\":"));
        assertTrue(page.ran("\"uid\":\"" + uid + "\""));

        // The Facebook login is left open while call 3 tries Google.
        bridge(main, "executeAsync", "authentication", "[true,\"facebook\"]", "2");
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        bridge(main, "executeAsync", "authentication", "[true,\"google\"]", "3");
        // A sign-in started while another is in progress fails at once with this message.
        assertTrue(page.ran("__neobridge.__callback(\"3\", [null,{\"error\":{\"message\":\"Authenticating in progress\"}}])"));
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        idle();
        // A cancelled Facebook login completes call 2 with an empty error object.
        assertTrue(page.ran("__neobridge.__callback(\"2\", [null,{\"error\":{}}])"));

        bridge(main, "executeAsync", "authentication", "[false]", "4");
        // Sign-out gives an empty result and no error, and the Firebase user is gone.
        assertTrue(page.ran("__neobridge.__callback(\"4\", [{},null])"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /**
     * Counts the scripts that name this callback id, so the test can prove each call completed
     * just once.
     */
    private static long calls(PageShadow page, String callbackId) {
        return page.scripts.stream().filter(s -> s.contains("__neobridge.__callback(\"" + callbackId + "\"")).count();
    }

    /** Sign-in that fails, and sign-out, signed in or not, each complete once: a new activity does not repeat them. */
    @Test
    public void eachCallCompletesOnceThoughTheActivityChanges() throws Exception {
        WebViewActivity activity = start(launcher()).get();
        WebView main = webView(activity);
        PageShadow page = page(main);
        // Sign-out with nobody signed in still completes.
        bridge(main, "executeAsync", "authentication", "[false]", "1");
        assertTrue(page.ran("__neobridge.__callback(\"1\", [{},null])"));

        bridge(main, "executeAsync", "authentication", "[true,\"google\"]", "2");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        bridge(main, "executeAsync", "authentication", "[true,\"facebook\"]", "3");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "facebook-token"));
        idle();
        bridge(main, "executeAsync", "authentication", "[false]", "4");
        // A new activity is started. Later calls still go through the first page's web view, while
        // the sign-in intent is taken from the new activity.
        activity = start(launcher()).get();

        bridge(main, "executeAsync", "authentication", "[true,\"google\"]", "5");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(Auth.SignInApi.EXTRA_ID_TOKEN, "google-id-token"));
        idle();
        bridge(main, "executeAsync", "authentication", "[false]", "6");
        // After one more start, no call may have repeated its callback.
        start(launcher());
        for (String callbackId : new String[] { "1", "2", "3", "4", "5", "6" }) {
            // The id is used as the assert message, so a failure names the call.
            assertEquals(callbackId, 1, calls(page, callbackId));
        }
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signInResultsAsJson() throws Exception {
        // A Firebase sign-in supplies a user and additionalUserInfo to build from. The user object
        // is still read after the sign-out that follows.
        com.google.firebase.auth.AuthResult signedIn = FirebaseAuth.getInstance()
                .signInWithCredential(GoogleAuthProvider.getCredential("token", null)).getResult();
        FirebaseAuth.getInstance().signOut();
        FirebaseUser user = signedIn.getUser();
        JSONObject done = AuthenticationModule.AuthResult.done().providerId("google.com").providerToken("token").user(user)
                .additionalUserInfo(signedIn.getAdditionalUserInfo()).toJSON();
        assertEquals("google.com", done.getJSONObject("credential").getString("providerId"));
        assertEquals(user.getUid(), done.getJSONObject("user").getString("uid"));
        assertEquals("google.com", done.getJSONObject("user").getJSONArray("providerData").getJSONObject(0).getString("providerId"));
        // additionalUserInfo is written with its providerId and an empty profile.
        assertEquals("{\"providerId\":\"google.com\",\"profile\":{}}", done.getJSONObject("additionalUserInfo").toString());
        // A done result with nothing set gives an empty object.
        assertEquals("{}", AuthenticationModule.AuthResult.done().toJSON().toString());

        // The numeric code 12501 is written as a string.
        assertEquals("{\"error\":{\"code\":\"12501\",\"message\":\"cancelled\"}}",
                AuthenticationModule.AuthResult.fail().error(12501, "cancelled").toJSON().toString());
        JSONObject failed = AuthenticationModule.AuthResult.fail().exception(new IOException("offline")).toJSON();
        // An exception is written as its class name and its message.
        assertEquals("java.io.IOException", failed.getJSONObject("exception").getString("class"));
        assertEquals("offline", failed.getJSONObject("exception").getString("message"));

        // complete hands the [result, error] array to the callback; the one-element array lets the
        // lambda store it.
        JSONArray[] sent = new JSONArray[1];
        AuthenticationModule.AuthResult.fail().error("boom").complete(json -> sent[0] = json);
        // A failed result puts null first and the error second.
        assertTrue(sent[0].isNull(0));
        assertEquals("boom", sent[0].getJSONObject(1).getJSONObject("error").getString("message"));
    }
}
