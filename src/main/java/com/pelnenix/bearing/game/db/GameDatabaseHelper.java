/*
 * Creates game.db through a SQLiteOpenHelper with one identical table per name in TABLES, each
 * keyed by an auto-increment _id and a unique, non-null oid beside a data text column, and hands
 * out the writable database wrapped in a SQLiteDatabaseHolder.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Opens game.db, which holds the game tables that GameContentProvider serves.
 */
public class GameDatabaseHelper {
    private static final String[] TABLES = {"achievements", "categories", "game_info", "rule_actions",
            "player_progress", "player", "player_actions"};

    private final SQLiteOpenHelper openHelper;

    public GameDatabaseHelper(Context context) {
        openHelper = new SQLiteOpenHelper(context, "game.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // onCreate runs only when game.db does not exist yet, and onUpgrade does nothing
                // at version 1, so a name added to TABLES appears only in newly created files.
                for (String table : TABLES) {
                    db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT NOT NULL UNIQUE, data TEXT)");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public SQLiteDatabaseHolder getWritableDatabase() {
        return new SQLiteDatabaseHolder(openHelper.getWritableDatabase());
    }
}
