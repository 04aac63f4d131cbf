/*
 * Stand-in for Facebook login's FacebookException (not served).
 */
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
