package com.facebook;

/**
 * Stand-in for Facebook login's FacebookException (not served).
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
