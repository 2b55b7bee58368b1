/*
 * Records, removes and lists songs in the last-played table through the shared helper.
 * updatePlayed upserts a song id with the current time, and getSongs returns the ids from the most
 * recent to the oldest.
 */
package cz.dalvenex.core.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cz.dalvenex.core.database.DatabaseHelper;
import cz.dalvenex.core.other.Utils;

public class LastPlayedDao {

    private DatabaseHelper db;

    public final static class Columns{
        public final static String TABLE = "last_played";
        /**
         * Named _id so the returned cursor can back Android's CursorAdapter, which requires that
         * column.
         */
        public final static String SONG_ID = "_id";
        public final static String LAST_PLAYED_TIMESTAMP = "last_played";
    }

    private final static class Query{
        /**
         * Because _id is the primary key, insert or replace keeps one row per song, so replaying a
         * song overwrites its timestamp instead of adding a row. SQLite fills in CURRENT_TIMESTAMP
         * itself.
         */
        private static String updateQuery =
                        "insert or replace into "+Columns.TABLE+" ("+Columns.SONG_ID+", "+Columns.LAST_PLAYED_TIMESTAMP+") " +
                        "values (" +
                        "   ?, " +
                        " CURRENT_TIMESTAMP" +
                        ");";
    }

    public LastPlayedDao(Context ctx){
        this.db = DatabaseHelper.getInstance(ctx);
    }


    /**
     * The database is shared (DatabaseHelper's one helper), so it is left open for the cursors
     * other callers still read.
     */
    public void updatePlayed(int id){
        SQLiteDatabase connection = this.db.getWritableDatabase();
        Utils.log(getClass(),"saving id " + String.valueOf(id));
        connection.execSQL(Query.updateQuery,new String[]{
            String.valueOf(id)
        });
    }


    public void removeSong(int id){
        SQLiteDatabase connection = this.db.getWritableDatabase();
        connection.delete(
                Columns.TABLE,
                Columns.SONG_ID+" = ?",
                new String[]{ String.valueOf(id) }
        );
    }

    /**
     * Only the id column is selected, and the caller owns the returned cursor and must close it.
     */
    public Cursor getSongs(){
        SQLiteDatabase connection = this.db.getReadableDatabase();
        return connection.query(
                Columns.TABLE,
                new String[]{ Columns.SONG_ID },
                null,null,null,null,
                Columns.LAST_PLAYED_TIMESTAMP+" DESC"
        );
    }





}
