/*
 * An immutable genre entry with an id, a count, a name and an album id. Equality and hashing use
 * id and genre only.
 */
package cz.dalvenex.core.other;

public class GenreContainer {
    public final int id;
    public final int count;
    public final String genre;
    public final int albumId;

    public GenreContainer(final int id, final int count, final String genre, final int albumId) {
        this.id = id;
        this.count = count;
        this.genre = genre;
        this.albumId = albumId;
    }

    /**
     * count and albumId are ignored. genre must be non-null, because both equals and hashCode
     * dereference it.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GenreContainer that = (GenreContainer) o;

        if (id != that.id) return false;
        if (!genre.equals(that.genre)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + genre.hashCode();
        return result;
    }
}
