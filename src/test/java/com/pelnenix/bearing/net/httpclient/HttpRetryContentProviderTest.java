/*
 * Checks that the retry provider keeps each event's rows apart. Inserts return row URIs, table
 * URIs read one event's rows, and row URIs read, update and delete a single row. A repeated oid
 * gives Uri.EMPTY.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {
    private final ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();

    private Uri store(String eventOid, String oid, String data) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("data", data);
        return resolver.insert(HttpRetryContentProvider.getUri(eventOid).build(), values);
    }

    private String readData(Uri uri) {
        StringBuilder data = new StringBuilder();
        try (Cursor cursor = resolver.query(uri, new String[]{"data"}, null, null, "oid")) {
            while (cursor.moveToNext()) {
                data.append(cursor.getString(0)).append(';');
            }
        }
        return data.toString();
    }

    @Test
    public void keepsEachEventsRetriesApart() {
        Uri retryUri = store("e1", "r1", "GET /a");
        assertEquals(HttpRetryContentProvider.getUri("e1").appendPath("r1").build(), retryUri);
        store("e1", "r2", "GET /b");
        // Oid r1 is reused under e2 without conflict, and that row must not appear in e1's reads.
        store("e2", "r1", "GET /c");
        assertEquals("GET /a;GET /b;", readData(HttpRetryContentProvider.getUri("e1").build()));

        // A row URI narrows the query to r1 with no selection of its own; the update and delete
        // below rely on the same narrowing.
        assertEquals("GET /a;", readData(retryUri));
        ContentValues changed = new ContentValues();
        changed.put("data", "POST /a");
        assertEquals(1, resolver.update(retryUri, changed, null, null));
        assertEquals(1, resolver.delete(HttpRetryContentProvider.getUri("e1").appendPath("r2").build(), null, null));
        assertEquals("POST /a;", readData(HttpRetryContentProvider.getUri("e1").build()));
        assertEquals("GET /c;", readData(HttpRetryContentProvider.getUri("e2").build()));
    }

    @Test
    public void insertOfRepeatedOidGivesEmptyUri() {
        store("e1", "r1", "GET /a");
        // The duplicate insert fails without an exception and returns Uri.EMPTY.
        assertEquals(Uri.EMPTY, store("e1", "r1", "GET /b"));
    }
}
