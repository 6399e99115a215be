package io.pelvilin.equation.user;

/** The account of this device; its user is replaced when the profile is refreshed. */
public class Account {
    private volatile UserRecord user;

    public Account(UserRecord user) {
        this.user = user;
    }

    public UserRecord getUser() { return user; }
    public void setUser(UserRecord user) { this.user = user; }
}
