/*
 * An immutable song record built from a name, artist, album, file path, id, cover id and duration
 * in milliseconds. Equality and hashing use the id alone.
 */
package cz.dalvenex.core.music;

public class Song {
    public final String name;
    public final String artist;
    public final String album;
    public final String filePath;
    public final int id;
    public final int coverId;
    public final int duration;

    public Song(final String name, final String artist, final String album,
                final String filePath, final int id, final int coverId,
                final int duration) {
        this.name = name;
        this.artist = artist;
        this.album = album;
        this.filePath = filePath;
        this.id = id;
        this.coverId = coverId;
        this.duration = duration;
    }

    /**
     * Requires the exact same class, then compares only id, so the same song with different
     * metadata is still equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Song song = (Song) o;

        return id == song.id;

    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Lists every field except duration.
     */
    @Override
    public String toString() {
        return "Song{" +
                "name=" + name +
                ", artist=" + artist +
                ", album=" + album +
                ", filePath=" + filePath +
                ", id=" + id +
                ", coverId=" + coverId +
                '}';
    }
}
