/*
 * Lazily creates one shared User whose getters re-read sign-in values from the default
 * SharedPreferences on each call, so they reflect the latest stored values; they need the context
 * that ApplicationDelegate.onCreate stores.
 */
package com.pelnenix.bearing.client.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * The signed-in user, as sign-in left it in the app's default SharedPreferences.
 */
public class User {
    private static User instance;

    public static User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    public boolean isAdminAtAppLevel() {
        // False when no flag has been stored.
        return getPreferences().getBoolean("user_admin_at_app_level", false);
    }

    public String getDisplayEmail() {
        // Null when no email has been stored.
        return getPreferences().getString("user_display_email", null);
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext());
    }
}
