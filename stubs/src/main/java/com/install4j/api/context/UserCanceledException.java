/* Stand-in for the install4j API (outside library, not served by any registry). */
package com.install4j.api.context;

public class UserCanceledException extends Exception {
    public UserCanceledException(String message) {
        super(message);
    }
}
