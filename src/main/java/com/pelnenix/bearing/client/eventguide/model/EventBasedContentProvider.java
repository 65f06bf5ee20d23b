/*
 * Maps content URIs of the form authority/eventOid/path and authority/eventOid/path/oid onto one
 * table in a SQLite database per event. Every request first goes through getDatabase, which checks
 * the segment count and opens or reuses that event's database. getSelection and getSelectionArgs
 * then narrow a row URI to its oid. Successful writes notify observers of the URI they came in on.
 * Subclasses name the table and its key column; the table is always created with that key as TEXT
 * PRIMARY KEY plus a data TEXT column.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves rows that belong to one event under content://authority/eventOid/path, and one row under
 * .../eventOid/path/oid. Each event's rows live in a database of its own, opened once and kept.
 */
public abstract class EventBasedContentProvider extends ContentProvider {
    /**
     * Open databases keyed by event oid; only getDatabase reads or fills it, under the instance
     * lock, so each event's file is opened once per provider.
     */
    private final Map<String, SQLiteDatabase> databases = new HashMap<>();

    public static Uri.Builder getUri(String authority, String eventOid, String path) {
        return new Uri.Builder().scheme("content").authority(authority).appendPath(eventOid).appendPath(path);
    }

    public abstract String getOidColumn();

    public abstract String getTableName();

    @Override
    public boolean onCreate() {
        // Nothing is opened here; each event's database is opened on its first request.
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = getDatabase(uri).query(getTableName(), projection, getSelection(uri, selection),
                getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 instead of throwing on failure, such as a repeated oid
        // hitting the primary key; the caller then gets Uri.EMPTY and no change is notified.
        if (getDatabase(uri).insert(getTableName(), null, values) < 0) {
            return Uri.EMPTY;
        }
        notifyChange(uri);
        List<String> segments = uri.getPathSegments();
        return getUri(uri.getAuthority(), segments.get(0), segments.get(1)).appendPath(values.getAsString(getOidColumn())).build();
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int rowsAffected = getDatabase(uri).delete(getTableName(), getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        if (rowsAffected > 0) {
            notifyChange(uri);
        }
        return rowsAffected;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int rowsAffected = getDatabase(uri).update(getTableName(), values, getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
        if (rowsAffected > 0) {
            notifyChange(uri);
        }
        return rowsAffected;
    }

    /**
     * The database of the URI's event, made with the table on first use. A URI without the event
     * and path segments throws IllegalArgumentException.
     */
    private synchronized SQLiteDatabase getDatabase(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Two segments address a whole event table and three a single row; the second segment only
        // shapes returned URIs and never picks the table.
        if (segments.size() < 2 || segments.size() > 3) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        String eventOid = segments.get(0);
        SQLiteDatabase database = databases.get(eventOid);
        if (database == null) {
            database = getContext().openOrCreateDatabase("event_" + eventOid + ".db", Context.MODE_PRIVATE, null);
            database.execSQL("CREATE TABLE IF NOT EXISTS " + getTableName() + " (" + getOidColumn() + " TEXT PRIMARY KEY, data TEXT)");
            databases.put(eventOid, database);
        }
        return database;
    }

    /**
     * A row URI adds its oid to the caller's selection.
     */
    private String getSelection(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 3) {
            return selection;
        }
        return DatabaseUtils.concatenateWhere(getOidColumn() + " = ?", selection);
    }

    private String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 3) {
            return selectionArgs;
        }
        // The oid argument goes first because concatenateWhere puts the oid = ? clause before the
        // caller's selection; for oid r1 and caller args [x] the result is [r1, x].
        String[] oidArgs = {uri.getLastPathSegment()};
        return selectionArgs == null ? oidArgs : DatabaseUtils.appendSelectionArgs(oidArgs, selectionArgs);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
