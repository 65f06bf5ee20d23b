/*
 * Keeps one crash report file in the app's files directory and offers to send it by email.
 * saveCrashReportToFile replaces any earlier report with a header of build and event details,
 * followed by the throwable's stack trace. crashReportExists checks for that same file.
 * sendCrashReportViaEmail attaches the file through a FileProvider URI when it exists. All work
 * goes through the context from ApplicationDelegate, and getInstance hands out one shared
 * instance.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CrashReporter {
    private static CrashReporter instance;

    public static CrashReporter getInstance() {
        // Created on the first call and reused on every later one.
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    public void saveCrashReportToFile(Throwable throwable) {
        // Both the formatter and the calendar use UTC, so the stamp ends in the UTC zone name
        // whatever the device zone is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        String formattedDate = "CC App Crash Date: " + sdf.format(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime());
        String ccAppOid = "CC App Oid: " + ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        String ccBuildEnv = "CC Build Environment: " + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        String ccBuildSha = "CC Build Sha: " + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
        String ccReleaseVersion = "CC Release Version: " + ApplicationDelegate.getContext().getString(R.string.cc_release_version);
        // Built even when no event is selected, but printed only when the selected oid is
        // non-empty.
        String ccEventOid = "CC Event Oid: " + Event.getSelectedEventOid();

        File crashFile = getCrashFile();

        // Removing the earlier report means only the latest crash is kept.
        if (crashFile.exists()) {
            crashFile.delete();
        }

        // The mkdirs result is not checked. If the directory is still missing, createNewFile
        // throws IOException, which the catch below ignores.
        if (crashFile.getParentFile() != null && !crashFile.getParentFile().exists()) {
            crashFile.getParentFile().mkdirs();
        }

        try {
            crashFile.createNewFile();

            PrintWriter crashReportWriter = new PrintWriter(crashFile);
            crashReportWriter.println(formattedDate);
            crashReportWriter.println(ccAppOid);
            crashReportWriter.println(ccBuildEnv);
            crashReportWriter.println(ccBuildSha);
            crashReportWriter.println(ccReleaseVersion);
            if (!TextUtils.isEmpty(Event.getSelectedEventOid())) {
                crashReportWriter.println(ccEventOid);
            }
            // Writing this string with println leaves blank lines between the header and the stack
            // trace.
            crashReportWriter.println("\n\n");
            // The trace, with its causes, goes into the same writer; close flushes it to the file.
            throwable.printStackTrace(crashReportWriter);
            crashReportWriter.close();
        } catch (IOException e) {
            // don't worry about it
        }
    }

    public boolean crashReportExists() {
        return getCrashFile().exists();
    }

    @NonNull
    private File getCrashFile() {
        // Always the same path, shared by save, the existence check and send.
        return new File(ApplicationDelegate.getContext().getFilesDir(), "crash_report.txt");
    }

    public void sendCrashReportViaEmail() {
        Context context = ApplicationDelegate.getContext();

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getEmailRecipient()});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());
        sendIntent.putExtra(Intent.EXTRA_TEXT, getCrashReportEmailBody());
        // Lets the app that handles the send read the attached content URI.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File file = getCrashFile();

        // Without a saved report, the email is still offered with subject and body but no
        // attachment.
        if (file.exists()) {
            // getUriForFile throws IllegalArgumentException if this FileProvider's configured
            // paths do not cover the files directory.
            Uri uri = FileProvider.getUriForFile(context, "com.pelnenix.appRD98XpLpOo" + ".file.provider", file);

            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        try {
            // FLAG_ACTIVITY_NEW_TASK lets the chooser start from a context that is not an
            // activity. If nothing can handle the intent, a toast is shown instead.
            context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.universal_action_chooser)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_email_app_toast, Toast.LENGTH_SHORT).show();
        }
    }

    protected String getEmailRecipient() {
        // App-level admins get the report at their own display email; everyone else gets the fixed
        // support address.
        if (User.getInstance().isAdminAtAppLevel()) {
            return User.getInstance().getDisplayEmail();
        } else {
            return "support@mail.example";
        }
    }

    protected String getCrashReportEmailSubject() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        // Subject and body are both string resources formatted with the app's display name.
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, appName);
    }

    protected String getCrashReportEmailBody() {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, appName);
    }
}
