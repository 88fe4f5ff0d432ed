/*
 * Keeps one shared user record in memory and in the "User" preferences file. loadUser fills memory
 * from storage, saveUser and logout change both, and the getters read memory only.
 */
package com.wellenor.office.docs.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.wellenor.office.docs.App;
import com.wellenor.office.docs.loginAndVip.model.User;

/**
 * The signed-in user, kept across launches in SharedPreferences as JSON.
 */
public final class UserManager {
    private static final UserManager INSTANCE = new UserManager();
    private User currentUser;

    public static UserManager getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return App.getContext().getSharedPreferences("User", Context.MODE_PRIVATE);
    }

    public void loadUser() {
        // With no stored "user" key, getString gives null and Gson returns null, so currentUser
        // stays null, which means logged out.
        currentUser = new Gson().fromJson(prefs().getString("user", null), User.class);
    }

    public void saveUser(User user) {
        currentUser = user;
        prefs().edit().putString("user", new Gson().toJson(user)).apply();
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public boolean isLoggedIn() {
        return currentUser != null;
    }

    public boolean isVip() {
        // Any nonzero getIsVip value counts as VIP.
        return currentUser != null && currentUser.getIsVip() != 0;
    }

    public void logout() {
        currentUser = null;
        prefs().edit().remove("user").apply();
    }
}
