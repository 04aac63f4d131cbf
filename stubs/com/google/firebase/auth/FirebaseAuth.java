/*
 * Stand-in for Firebase Auth (a sign-in service, not served): signing in with a provider's
 * credential makes a user of that provider, whose uid follows from the provider and its token; an
 * empty token fails.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String token = credential.getToken();
        if (token == null || token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The " + credential.getProvider() + " credential has no token"));
        }
        String uid = UUID.nameUUIDFromBytes((credential.getProvider() + ":" + token).getBytes(StandardCharsets.UTF_8)).toString();
        currentUser = new FirebaseUser(uid, credential.getProvider());
        return Tasks.forResult(new AuthResult(currentUser, new AdditionalUserInfo(credential.getProvider())));
    }
}
