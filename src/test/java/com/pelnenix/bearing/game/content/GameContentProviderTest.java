/*
 * Drives the game provider through a ContentResolver the way a client would. It covers plain
 * create, read, update and delete on table URIs, all-or-none bulk inserts, change notification and
 * MIME types on update URIs, and SQL errors reaching the caller. Each test relies on starting from
 * empty tables.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.pelnenix.bearing.client.ApplicationDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {
    private final ContentResolver resolver = ApplicationDelegate.getContext().getContentResolver();

    private static ContentValues row(String oid, String data) {
        ContentValues values = new ContentValues();
        values.put("oid", oid);
        values.put("data", data);
        return values;
    }

    /**
     * Returns the data column of matching rows, sorted descending, with each value followed by
     * ';', so rows Ann and Bob read as Bob;Ann; and no rows read as an empty string.
     */
    private String readData(String table, String selection, String... selectionArgs) {
        StringBuilder data = new StringBuilder();
        try (Cursor cursor = resolver.query(GameContentProvider.getUri(table), new String[]{"data"}, selection, selectionArgs, "data DESC")) {
            while (cursor.moveToNext()) {
                data.append(cursor.getString(0)).append(';');
            }
        }
        return data.toString();
    }

    @Test
    public void insertsQueriesUpdatesAndDeletesRows() {
        Uri playerUri = resolver.insert(GameContentProvider.getUri("player"), row("p1", "Ann"));
        // The returned URI is the table URI's text followed by 1, which matches the first row of
        // an empty player table.
        assertEquals(GameContentProvider.getUri("player") + "1", playerUri.toString());
        resolver.insert(GameContentProvider.getUri("player"), row("p2", "Bob"));
        resolver.insert(GameContentProvider.getUri("achievements"), row("a1", "first"));
        assertEquals("Bob;Ann;", readData("player", "oid LIKE ?", "p%"));

        // The update goes through the row URI yet still names p1 in its selection; it changes Ann
        // to Cy, which leaves Cy;Bob; once the achievement is deleted.
        assertEquals(1, resolver.update(playerUri, row("p1", "Cy"), "oid = ?", new String[]{"p1"}));
        assertEquals(1, resolver.delete(GameContentProvider.getUri("achievements"), "oid = ?", new String[]{"a1"}));
        assertEquals("Cy;Bob;", readData("player", null));
        assertEquals("", readData("achievements", null));

        assertThrows(IllegalArgumentException.class, () -> resolver.query(GameContentProvider.getUri("unknown"), null, null, null, null));
    }

    @Test
    public void bulkInsertCommitsAllRowsOrNone() {
        assertEquals(2, resolver.bulkInsert(GameContentProvider.getUri("categories"), new ContentValues[]{row("c1", "x"), row("c2", "y")}));
        assertEquals("y;x;", readData("categories", null));

        // Both rows carry oid c3, so the second breaks the UNIQUE oid column. The SQLException
        // reaches the caller, and the unchanged y;x; shows that the first c3 was rolled back too.
        assertThrows(SQLException.class, () -> resolver.bulkInsert(GameContentProvider.getUri("categories"),
                new ContentValues[]{row("c3", "z"), row("c3", "z")}));
        assertEquals("y;x;", readData("categories", null));
    }

    @Test
    public void writesNotifyTheUriTheyCameInOn() {
        int[] changes = {0};
        // The observer watches only the exact update URI, with notifyForDescendants false. The
        // insert on the plain player URI must therefore not count, which leaves 2.
        resolver.registerContentObserver(GameContentProvider.getUpdateUri("player"), false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });
        resolver.insert(GameContentProvider.getUpdateUri("player"), row("p1", "Ann"));
        resolver.update(GameContentProvider.getUpdateUri("player"), row("p1", "Bob"), null, null);
        resolver.insert(GameContentProvider.getUri("player"), row("p2", "Cy"));
        assertEquals(2, changes[0]);

        try (Cursor cursor = resolver.query(GameContentProvider.getUpdateUri("player"), null, null, null, null)) {
            assertEquals(GameContentProvider.getUpdateUri("player"), cursor.getNotificationUri());
        }
        // Only update URIs have a MIME type here; the plain table URI gives null.
        assertEquals("playerUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player")));
        assertEquals("playerProgressUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
        assertNull(resolver.getType(GameContentProvider.getUri("player")));
    }

    @Test
    public void failedDeleteReachesTheCaller() {
        assertThrows(SQLException.class, () -> resolver.delete(GameContentProvider.getUri("player"), "no_such_column = 1", null));
    }
}
