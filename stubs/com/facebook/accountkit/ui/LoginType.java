package com.facebook.accountkit.ui;

/**
 * Stand-in for Account Kit's login types: only phone login is used.
 */
public enum LoginType {
    /**
     * Account Kit also has EMAIL, which is left out here.
     */
    PHONE
}
