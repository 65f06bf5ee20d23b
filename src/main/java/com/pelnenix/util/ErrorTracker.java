package com.pelnenix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads what crash reports need to know of the build.
 */
public final class ErrorTracker {

    /**
     * The build sha from the application's meta-data, or null where it is missing.
     */
    public static String loadBuildVersionFromBundle(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("com.pelnenix.bearing.BUILD_SHA");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
