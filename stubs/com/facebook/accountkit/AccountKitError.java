package com.facebook.accountkit;

/**
 * Stand-in for Account Kit's login error: what AccountKitLoginResult.getError() returns.
 */
public class AccountKitError extends Exception {
    public AccountKitError(String message) {
        super(message);
    }
}
