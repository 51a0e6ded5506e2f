// Stands in for Facebook AccountKit's AccountKit: nothing is kept between sign-ins, so logging out has
// nothing to clear.
package com.facebook.accountkit;

public final class AccountKit {
    private AccountKit() {
    }

    public static void logOut() {
    }
}
