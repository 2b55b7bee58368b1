/*
 * Keeps a per-song play counter in the most-played table through the shared helper. updatePlayed
 * rewrites a song's row with its previous count plus one, removeSong drops the row, and getSongs
 * returns ids from the highest count down.
 */
package cz.dalvenex.core.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cz.dalvenex.core.database.DatabaseHelper;
import cz.dalvenex.core.other.Utils;

public class MostPlayedDao {

    private DatabaseHelper db;

    public final static class Columns{
        public final static String TABLE = "most_played";
        public final static String SONG_ID = "_id";
        public final static String PLAYED_COUNT = "played_cnt";
    }

    private final static class Query{
        /**
         * The id is bound twice: the first ? is the row key and the second selects the old count
         * in the subquery. Since _id is the primary key, insert or replace swaps out the existing
         * row, so each song keeps one row. For an id with no row yet the subquery yields NULL, and
         * the NOT NULL column's default(0) then applies under REPLACE.
         */
        private static String updateQuery =
                        "insert or replace into "+Columns.TABLE+" ("+ Columns.SONG_ID+", "+ Columns.PLAYED_COUNT+") " +
                        "values (" +
                        "   ?, " +
                        " (SELECT "+Columns.PLAYED_COUNT+" FROM "+Columns.TABLE+" WHERE "+ Columns.SONG_ID+" = ?) + 1" +
                        ");";
    }

    public MostPlayedDao(Context ctx){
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
            String.valueOf(id),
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
     * Songs with equal played_cnt come back in no defined order, and the caller must close the
     * cursor.
     */
    public Cursor getSongs(){
        SQLiteDatabase connection = this.db.getReadableDatabase();
        return connection.query(
                Columns.TABLE,
                new String[]{ Columns.SONG_ID },
                null,null,null,null,
                Columns.PLAYED_COUNT+" DESC"
        );
    }





}
