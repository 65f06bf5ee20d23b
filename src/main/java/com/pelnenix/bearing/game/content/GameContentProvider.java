/*
 * Exposes the game tables (achievements, categories, game info, rule actions, player progress,
 * player and player actions) to content resolvers under one authority. Each data call resolves its
 * URI to a table name through the static UriMatcher. It then takes the writable database from the
 * shared helper. The operation runs through the SQLite instrumentation wrapper when the holder is
 * a platform SQLiteDatabase, and directly on the holder otherwise. Writes that change rows notify
 * observers on the URI the caller passed, and query registers that same URI on its cursor, so open
 * cursors are told of later changes. onCreate must have set the static helper before any data
 * call.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

@Instrumented
public class GameContentProvider extends ContentProvider {
    private final static String TAG = GameContentProvider.class.getSimpleName();

    /**
     * Built once in the static block and shared by getType and getTableName; a URI that fits none
     * of the registered patterns yields NO_MATCH.
     */
    private static final UriMatcher uriMatcher;

    /**
     * URI match codes: 1xx for tables, 2xx for single items, 3xx for update notifications
     */
    private static final int ACHIEVEMENT = 100;
    private static final int CATEGORY = 101;
    private static final int GAME_INFO = 102;
    private static final int RULE_ACTION = 103;
    private static final int PLAYER_PROGRESS = 104;
    private static final int PLAYER = 105;
    private static final int PLAYER_ACTION = 106;
    private static final int ACHIEVEMENT_ID = 200;
    private static final int CATEGORY_ID = 201;
    private static final int GAME_INFO_ID = 202;
    private static final int RULE_ACTION_ID = 203;
    private static final int PLAYER_PROGRESS_ID = 204;
    private static final int PLAYER_ID = 205;
    private static final int PLAYER_PROGRESS_UPDATE_ID = 304;
    private static final int PLAYER_UPDATE_ID = 305;
    private static final int PLAYER_ACTION_ID = 206;

    /**
     * Static, so every provider instance shares one helper; it is null until onCreate runs and is
     * replaced each time onCreate runs.
     */
    private static GameDatabaseHelper database;

    /**
     * For example, "player" gives "game/player/". The same string feeds both the matcher patterns
     * and getUri, so URIs built by getUri always match the table code.
     */
    private static String getBasePath(String tableName) {
        return String.format("game/%s/", tableName);
    }

    /**
     * Appends UriMatcher's "#" wildcard, which matches one numeric segment, so "player" gives the
     * pattern "game/player/#" and matches a URI ending in .../game/player/42.
     */
    private static String getItemBasePath(String tableName) {
        return String.format("%s#", getBasePath(tableName));
    }

    /**
     * Update paths live under game/update/ and take no id; only player_progress and player are
     * registered with one.
     */
    private static String getUpdateBasePath(String tableName) {
        return String.format("game/update/%s/", tableName);
    }

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // getUri and getUpdateUri build URIs with this same authority string, so any change to it
        // must be made in all three places.
        uriMatcher.addURI("com.pelnenix.appRD98XpLpOo" + ".game.provider", getBasePath("achievements"), ACHIEVEMENT);
        uriMatcher.addURI("com.pelnenix.appRD98XpLpOo" + ".game.provider", getItemBasePath("achievements"), ACHIEVEMENT_ID);
        uriMatcher.addURI("com.pelnenix.appRD98XpLpOo" + ".game.provider", getBasePath("categories"), CATEGORY);
        uriMatcher.addURI("com.pelnenix.appRD98XpLpOo" + ".game.provider", getItemBasePath("categories"), CATEGORY_ID);
        uriMatcher.addURI("com.pelnenix.appRD98XpLpOo" + ".game.provider", getBasePath("game_info"), GAME_INFO);
        uriMatcher.addURI("com.pelnenix.appRD98XpLpOo" + ".game.provider", getItemBasePath("game_info"), GAME_INFO_ID);
        uriMatcher.addURI("com.pelnenix.appRD98XpLpOo" + ".game.provider", getBasePath("rule_actions"), RULE_ACTION);
        uriMatcher.addURI("com.pelnenix.appRD98XpLpOo" + ".game.provider", getItemBasePath("rule_actions"), RULE_ACTION_ID);
        uriMatcher.addURI("com.pelnenix.appRD98XpLpOo" + ".game.provider", getBasePath("player_progress"), PLAYER_PROGRESS);
        uriMatcher.addURI("com.pelnenix.appRD98XpLpOo" + ".game.provider", getItemBasePath("player_progress"), PLAYER_PROGRESS_ID);
        uriMatcher.addURI("com.pelnenix.appRD98XpLpOo" + ".game.provider", getUpdateBasePath("player_progress"), PLAYER_PROGRESS_UPDATE_ID);
        uriMatcher.addURI("com.pelnenix.appRD98XpLpOo" + ".game.provider", getBasePath("player"), PLAYER);
        uriMatcher.addURI("com.pelnenix.appRD98XpLpOo" + ".game.provider", getItemBasePath("player"), PLAYER_ID);
        uriMatcher.addURI("com.pelnenix.appRD98XpLpOo" + ".game.provider", getUpdateBasePath("player"), PLAYER_UPDATE_ID);
        uriMatcher.addURI("com.pelnenix.appRD98XpLpOo" + ".game.provider", getBasePath("player_actions"), PLAYER_ACTION);
        uriMatcher.addURI("com.pelnenix.appRD98XpLpOo" + ".game.provider", getItemBasePath("player_actions"), PLAYER_ACTION_ID);
    }

    /**
     * Returns the whole-table URI that matches the table's 1xx code. insert also uses it as the
     * base of the URI it returns. An unregistered name still gives a URI, which getTableName later
     * rejects.
     */
    public static Uri getUri(String tableName) {
        return Uri.parse("content://" + "com.pelnenix.appRD98XpLpOo" + ".game.provider/" + getBasePath(tableName));
    }

    /**
     * Only player_progress and player have matching update codes, and getType recognises exactly
     * these two URIs.
     */
    public static Uri getUpdateUri(String tableName) {
        return Uri.parse("content://" + "com.pelnenix.appRD98XpLpOo" + ".game.provider/" + getUpdateBasePath(tableName));
    }

    @Override
    public boolean onCreate() {
        // Sets the shared helper that every data method below reads from.
        database = new GameDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Throws IllegalArgumentException for an unmatched URI before any database work. An id in
        // an item URI is not turned into a selection, so callers must filter through selection and
        // selectionArgs.
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder sqLiteDatabaseWrapper = database.getWritableDatabase();

        Cursor cursor;
        // The cast through Object allows the instanceof test against SQLiteDatabase. groupBy and
        // having are null on both branches.
        if ((Object) sqLiteDatabaseWrapper instanceof  SQLiteDatabase) {
            cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) sqLiteDatabaseWrapper, tableName, projection, selection, selectionArgs, null, null,
                    sortOrder);
        }else {
            cursor = sqLiteDatabaseWrapper.query(tableName, projection, selection, selectionArgs, null, null,
                    sortOrder);
        }
        if (cursor != null) {
            final ContentResolver contentResolver = getContentResolver();
            if (contentResolver != null) {
                // Registering the request URI means a later notifyChange on that same URI, from a
                // write in this provider, reaches this cursor's observers.
                cursor.setNotificationUri(contentResolver, uri);
            }
        }
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Only the two update URIs have a type; every other match, and any unmatched URI, returns
        // null instead of throwing.
        switch (uriMatcher.match(uri)) {
            case PLAYER_PROGRESS_UPDATE_ID:
                return "playerProgressUpdateType";
            case PLAYER_UPDATE_ID:
                return "playerUpdateType";
        }
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder sqLiteDatabaseWrapper = database.getWritableDatabase();

        long id; // SQLiteDatabase returns -1 to denote invalid.
        if ((Object) sqLiteDatabaseWrapper instanceof SQLiteDatabase) {
            id =SQLiteInstrumentation.insert((SQLiteDatabase) (Object) sqLiteDatabaseWrapper,tableName, null, values);
        }else {
            id = sqLiteDatabaseWrapper.insert(tableName, null, values);
        }

        Uri returnUri = Uri.EMPTY; // By default return an empty uri on error.
        if (id >= 0) {
            // The result is built on the table's base URI even when the caller inserted through an
            // item or update URI. For example, id 7 in player gives game/player/ with 7 appended.
            // Observers are notified on the request URI, not on this returned one.
            returnUri = ContentUris.withAppendedId(getUri(tableName), id);
            notifyChange(uri);
        }
        return returnUri;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {

        String tableName = getTableName(uri);
        SQLiteDatabaseHolder sqLiteDatabaseWrapper = database.getWritableDatabase();
        // Stays 0 only when the delete matched no rows, because any exception leaves through the
        // catch below.
        int rowsAffected = 0;
        // A database exception is logged and rethrown, so the caller can tell a failed delete from
        // one that matched nothing. Nothing is notified.
        try {
            if ((Object) sqLiteDatabaseWrapper instanceof SQLiteDatabase) {
                rowsAffected = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) sqLiteDatabaseWrapper, tableName, selection, selectionArgs);
            }else {
                rowsAffected = sqLiteDatabaseWrapper.delete(tableName, selection, selectionArgs);
            }
        } catch (Exception e) {
            CCLogger.error(TAG, e.getMessage());
            throw e;
        }

        if (rowsAffected > 0) {
            notifyChange(uri);
        }

        return rowsAffected;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder sqLiteDatabaseWrapper = database.getWritableDatabase();

        int rowsAffected = 0;
        // As in delete, errors here reach the caller.
        if ((Object) sqLiteDatabaseWrapper instanceof SQLiteDatabase) {
            rowsAffected =  SQLiteInstrumentation.update((SQLiteDatabase) (Object) sqLiteDatabaseWrapper, tableName, values, selection, selectionArgs);
        }else {
            rowsAffected = sqLiteDatabaseWrapper.update(tableName, values, selection, selectionArgs);
        }
        // Notifies only when at least one row changed, and it uses the caller's exact URI, so a
        // write through getUpdateUri notifies the update URI rather than the table URI.
        if (rowsAffected > 0) {
            notifyChange(uri);
        }
        return rowsAffected;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        String tableName = getTableName(uri);
        SQLiteDatabaseHolder sqLiteDatabaseWrapper = database.getWritableDatabase();
        // All inserts share one transaction. endTransaction in the finally block commits only if
        // setTransactionSuccessful ran, so an exception from insertOrThrow rolls back every row
        // inserted in this call and propagates to the caller.
        sqLiteDatabaseWrapper.beginTransaction();
        try {
            int rowsAffected = 0;
            long identity = -1;
            for (ContentValues value : values) {
                if ((Object) sqLiteDatabaseWrapper instanceof SQLiteDatabase) {
                    identity = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) sqLiteDatabaseWrapper, tableName, null, value);
                }else {
                    identity = sqLiteDatabaseWrapper.insertOrThrow(tableName, null, value);
                }
                // A negative id ends the loop; the rows inserted before it are still counted and
                // committed.
                if (identity < 0) {
                    // Query failed to insert a row
                    break;
                }
                rowsAffected++;
            }

            // The count starts at 0 and only grows, so this branch runs on every normal exit,
            // including an empty values array, which commits nothing but still notifies.
            if (rowsAffected >= 0) {
                sqLiteDatabaseWrapper.setTransactionSuccessful();
                notifyChange(uri);
            }
            return rowsAffected;
        } finally {
            sqLiteDatabaseWrapper.endTransaction();
        }
    }

    /**
     * Table, item and update URIs of one table all give the same name. Anything unmatched throws
     * IllegalArgumentException, and every data method lets that exception reach its caller.
     */
    private String getTableName(Uri uri) {
        final String tableName;

        switch (uriMatcher.match(uri)) {
            case ACHIEVEMENT:
            case ACHIEVEMENT_ID:
                tableName = "achievements";
                break;
            case CATEGORY:
            case CATEGORY_ID:
                tableName = "categories";
                break;
            case GAME_INFO:
            case GAME_INFO_ID:
                tableName = "game_info";
                break;
            case RULE_ACTION:
            case RULE_ACTION_ID:
                tableName = "rule_actions";
                break;
            case PLAYER_PROGRESS:
            case PLAYER_PROGRESS_ID:
            case PLAYER_PROGRESS_UPDATE_ID:
                tableName = "player_progress";
                break;
            case PLAYER:
            case PLAYER_ID:
            case PLAYER_UPDATE_ID:
                tableName = "player";
                break;
            case PLAYER_ACTION:
            case PLAYER_ACTION_ID:
                tableName = "player_actions";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return tableName;
    }

    @Nullable
    private ContentResolver getContentResolver() {
        // getContext() is null until the provider is attached, so both callers check the returned
        // resolver for null.
        if (getContext() == null) {
            return null;
        }
        return getContext().getContentResolver();
    }

    private void notifyChange(@NonNull Uri uri) {
        final ContentResolver contentResolver = getContentResolver();
        if (contentResolver != null) {
            try {
                // Passing a null observer excludes no observer. A ConcurrentModificationException
                // from this call is swallowed, so the write that triggered it still returns its
                // result.
                contentResolver.notifyChange(uri, null);
            } catch (ConcurrentModificationException ex) {
                // Do nothing.
            }
        }
    }

}
