/*
 * Wraps one private SharedPreferences file in a lazily created, process-wide singleton and offers
 * typed get and put calls keyed by the string constants in Attributes. Reads return a fixed
 * default when a key is missing. Writes are queued with apply, so they return before the value
 * reaches disk.
 */
package cz.dalvenex.core.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dalvenex.core.other.Utils;

public class Preferences {
    public static class Attributes {
        public static final String SELECTED_GAME = "selected_game";
        public static final String BEST_SCORE = "best_score";

        public static final String PLAYLIST = "playlist";
        public static final String SONG = "song";
        public static final String SONG_POSITION = "song_position";
        public static final String SCORE = "score";
        public static final String EXTRA_ID = "extra_id";
        public static final String PLAYLIST_NAME = "playlist_name";

        public static final String TUTORIAL_END = "tutorial_end";
        public static final String MASTER = "master_mode";

        public static final String LAST_PLAYED = "last_played";
        public static final String TIME_PLAYED = "time_played";
        public static final String SONGS_PLAYED = "songs_played";
    }

    private static final String TAG = "cz.abivion.Play.Prefs";
    /**
     * Created on the first getInstance call and kept for the process, so the Context passed to any
     * later call is ignored.
     */
    private static Preferences sInstance = null;
    private SharedPreferences prefs;

    private Preferences(Context ctx) {
        prefs = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    }

    /**
     * The method is synchronized so that two concurrent first calls cannot each build their own
     * instance.
     */
    public static synchronized Preferences getInstance(Context ctx) {
        if(sInstance == null) {
            sInstance = new Preferences(ctx);
        }
        return sInstance;
    }

    public String getString(String name) {
        // A missing key yields an empty string rather than null.
        return prefs.getString(name, "");
    }

    public void putString(String name, String value) {
        prefs.edit().putString(name, value).apply();
    }

    public int getInt(String name) {
        // A missing key yields 0, so a key that was never saved, such as BEST_SCORE, reads as
        // zero.
        return prefs.getInt(name, 0);
    }

    public void putInt(String name, int value) {
        Utils.log(this.getClass(), "Saving " + name + ": " + value);
        prefs.edit().putInt(name, value).apply();
    }

    public boolean getBoolean(String name) {
        return prefs.getBoolean(name, false);
    }

    public void putBoolean(String name, boolean value) {
        prefs.edit().putBoolean(name, value).apply();
    }
}
