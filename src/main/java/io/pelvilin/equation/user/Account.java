/*
 * Holds the account's own user; the field is volatile, so setUser is seen by every later getUser.
 */
package io.pelvilin.equation.user;

public class Account {
    private volatile UserRecord user;

    public Account(UserRecord user) {
        this.user = user;
    }

    public UserRecord getUser() { return user; }
    public void setUser(UserRecord user) { this.user = user; }
}
