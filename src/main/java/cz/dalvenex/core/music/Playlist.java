/*
 * Holds a playlist's name and int id, plus an extra id that defaults to 0. Equality and hashing
 * use the id alone, so two instances with different names but the same id are equal. toString
 * returns only the name. The nested Types class holds fixed names and negative ids for built-in
 * lists, plus a few string constants.
 */
package cz.dalvenex.core.music;

public class Playlist {
    public String name;
    public final int id;
    public final int extraId;

    public Playlist(final String name, final int id) {
        // The two-argument form sets extraId to 0.
        this(name, id, 0);
    }

    public Playlist(final String name, final int id, final int extraId) {
        this.name = name;
        this.id = id;
        this.extraId = extraId;
    }

    /**
     * Only id is compared; name and extraId are ignored, which matches hashCode returning id.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null) return false;

        final Playlist playlist = (Playlist) o;

        return this.id == playlist.id;

    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * The built-in lists use ids -1 through -7. FAVOURITES has a name but no id constant, and
     * ARTISTS, ALBUMS and GENRES have ids but no name.
     */
    public static class Types {
        public static final String ALL = "all";
        public static final int ALL_ID = -1;
        public static final String FAVOURITES = "favourites";
        public static final String MOST_PLAYED = "most_played";
        public static final int MOST_PLAYED_ID = -4;
        public static final String LAST_PLAYED = "last_played";
        public static final int LAST_PLAYED_ID = -3;
        public static final String RECENTLY_ADDED = "recently_added";
        public static final int RECENTLY_ADDED_ID = -2;
        public static final int ARTISTS = -5;
        public static final int ALBUMS = -6;
        public static final int GENRES = -7;

        public static final String NAME = "name";
        public static final String ID = "id";
        public static final String SONG_POSITION = "song_position";
    }
}
