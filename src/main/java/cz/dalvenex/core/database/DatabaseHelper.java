/*
 * Opens one SQLite database for the app through a synchronized singleton and defines two
 * play-history tables keyed by song id: one holds the last play time, the other a play count. Both
 * DAOs obtain the helper through getInstance, so they share one instance.
 */
package cz.dalvenex.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cz.dalvenex.core.database.dao.LastPlayedDao;
import cz.dalvenex.core.database.dao.MostPlayedDao;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static String name = "cz.dalvenex";
    private static int version = 3;

    private static final String LAST_PLAYED_TABLE =
            "create table "+ LastPlayedDao.Columns.TABLE + "(" + LastPlayedDao.Columns.SONG_ID + " INTEGER PRIMARY KEY, " +
                    LastPlayedDao.Columns.LAST_PLAYED_TIMESTAMP + " DATETIME not null );";

    private static final String MOST_PLAYED_TABLE =
            "create table "+ MostPlayedDao.Columns.TABLE + "(" + MostPlayedDao.Columns.SONG_ID + " INTEGER PRIMARY KEY, " +
                    MostPlayedDao.Columns.PLAYED_COUNT + " int not null default(0));";

    private static DatabaseHelper sInstance = null;
    /**
     * Builds the helper lazily on the first call and returns that same instance afterwards;
     * synchronized so two threads cannot both see null and create two helpers.
     */
    public static final synchronized DatabaseHelper getInstance(Context mCtx) {
        if(sInstance == null) {
            sInstance = new DatabaseHelper(mCtx);
        }
        return sInstance;
    }



    public DatabaseHelper(Context context) {
        super(context, name, null, version);
    }



    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(LAST_PLAYED_TABLE);
        sqLiteDatabase.execSQL(MOST_PLAYED_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + LastPlayedDao.Columns.TABLE);
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + MostPlayedDao.Columns.TABLE);
        onCreate(sqLiteDatabase);
    }
}
