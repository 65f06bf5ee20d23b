/*
 * Checks that the manifest wires up the app. Robolectric builds the application from it, and that
 * application must be ApplicationDelegate; each of the three provider authorities must resolve to
 * its expected provider class.
 */
package com.pelnenix.bearing;

import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import androidx.core.content.FileProvider;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.net.httpclient.HttpRetryContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsApplicationAndProvidersFromManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationDelegate);
        ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();
        // acquireContentProviderClient returns null for an authority that no provider registers,
        // so a missing manifest entry fails here with a NullPointerException rather than an
        // assertion.
        assertTrue(resolver.acquireContentProviderClient("com.pelnenix.appRD98XpLpOo.game.provider")
                .getLocalContentProvider() instanceof GameContentProvider);
        assertTrue(resolver.acquireContentProviderClient("com.pelnenix.appRD98XpLpOo.httpretry.provider")
                .getLocalContentProvider() instanceof HttpRetryContentProvider);
        assertTrue(resolver.acquireContentProviderClient("com.pelnenix.appRD98XpLpOo.file.provider")
                .getLocalContentProvider() instanceof FileProvider);
    }
}
