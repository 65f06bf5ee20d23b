package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;

import com.pelnenix.util.CrashReporter;

/**
 * The app's Application. Keeps its context for code that has none of its own, and saves a crash
 * report for every uncaught exception before handing it on.
 */
public class ApplicationDelegate extends Application {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            CrashReporter.getInstance().saveCrashReportToFile(throwable);
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        });
    }
}
