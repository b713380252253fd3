package com.facebook.accountkit;

/**
 * Stand-in for Facebook Account Kit's entry point: a sign-in service whose server is gone. It holds
 * the phone login that the stand-in AccountKitActivity made, until logOut forgets it.
 */
public final class AccountKit {
    private static String loggedInNumber;

    private AccountKit() {
    }

    public static void logIn(String number) {
        loggedInNumber = number;
    }

    public static void logOut() {
        loggedInNumber = null;
    }
}
