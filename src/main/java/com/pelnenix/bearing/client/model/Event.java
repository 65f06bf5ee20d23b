package com.pelnenix.bearing.client.model;

import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * The event the user has selected, kept in the app's default SharedPreferences.
 */
public class Event {

    /**
     * Null while no event is selected.
     */
    public static String getSelectedEventOid() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).getString("selected_event_oid", null);
    }
}
