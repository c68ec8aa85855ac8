package aten.users;

/**
 * A user made locally (no user packet), as in the message board demo.
 */
public class LocalUser extends User {

    public LocalUser() {
    }
}
