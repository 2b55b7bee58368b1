/*
 * Global shuffle and repeat settings, held as mutable static fields that Queue reads on every
 * move. Both start OFF.
 */
package cz.dalvenex.core.music.playlist;

public class PlaylistOptions {
    public static Shuffle shuffle = Shuffle.OFF;
    public static Repeat repeat = Repeat.OFF;

    public static enum Shuffle {
        ON,
        OFF
    }

    public static enum Repeat {
        OFF,
        ALL,
        ONE
    }
}
