/*
 * Declares a callback interface whose one method is handed a User object.
 */
package aten.users;

public interface UserListener {

    public void onUserChanged(User user);
}
