/*
 * Stand-in for Facebook login's CallbackManager (not served): hands the login screen's activity
 * result to the callback that LoginManager registered for this manager.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.login.LoginManager;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /**
     * Returns whether the result was the login screen's.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return LoginManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
}
