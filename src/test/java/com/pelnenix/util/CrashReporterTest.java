/*
 * Tests the crash reporting that ApplicationDelegate installs. An uncaught exception writes
 * crash_report.txt in the files directory. sendCrashReportViaEmail opens a chooser around a send
 * intent, and its recipient and attachment depend on the stored user and the report file; when
 * nothing can handle it, a toast is shown instead. State carries through the SharedPreferences
 * written within each test.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {
    private final Application application = (Application) ApplicationDelegate.getContext();
    private final File report = new File(application.getFilesDir(), "crash_report.txt");
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);

    private void crash(String message) {
        // Calls the default handler directly; ApplicationDelegate replaced that handler in
        // onCreate, so no thread really dies. The handler saves the report before passing the
        // throwable on.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException(message));
    }

    private Intent sendAndGetSendIntent() {
        CrashReporter.getInstance().sendCrashReportViaEmail();
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent, and that inner intent is what the assertions
        // inspect.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void uncaughtExceptionSavesTheLatestReport() throws IOException {
        crash("first");
        String first = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(first.startsWith("CC App Crash Date: "));
        assertTrue(first.contains("\nCC App Oid: RD98XpLpOo\nCC Build Environment: development\n"
                + "CC Build Sha: local-build\nCC Release Version: 1.0\n\n"));
        assertTrue(first.contains("java.lang.IllegalStateException: first"));
        // No event is selected yet, so the header has no event line.
        assertFalse(first.contains("CC Event Oid"));

        preferences.edit().putString("selected_event_oid", "e1").commit();
        crash("second");
        String second = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(second.contains("CC Release Version: 1.0\nCC Event Oid: e1\n"));
        assertTrue(second.contains("java.lang.IllegalStateException: second"));
        // The second crash replaces the file rather than adding to it, so the first message is
        // gone; the event line sits right after the release version.
        assertFalse(second.contains("first"));
    }

    @Test
    public void mailsTheReportThroughAChooser() throws IOException {
        crash("boom");
        // With the user marked as an app-level admin, their display email becomes the only
        // recipient.
        preferences.edit().putBoolean("user_admin_at_app_level", true).putString("user_display_email", "admin@mail.example").commit();
        Intent send = sendAndGetSendIntent();
        assertArrayEquals(new String[]{"admin@mail.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bearing crash report", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Bearing"));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pelnenix.appRD98XpLpOo.file.provider", stream.getAuthority());
        // The attachment is served through the file provider and must equal the saved report byte
        // for byte.
        try (InputStream in = application.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(Files.readAllBytes(report.toPath()), in.readAllBytes());
        }

        // With no report file and no admin, the intent goes to the fixed support recipient and
        // carries no attachment.
        report.delete();
        preferences.edit().putBoolean("user_admin_at_app_level", false).commit();
        send = sendAndGetSendIntent();
        assertArrayEquals(new String[]{"support@mail.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void showsToastWhenNoAppCanSend() {
        // checkActivities makes Robolectric refuse activities that nothing resolves, so starting
        // the chooser fails and the reporter shows the toast instead.
        shadowOf(application).checkActivities(true);
        CrashReporter.getInstance().sendCrashReportViaEmail();
        assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast());
    }
}
