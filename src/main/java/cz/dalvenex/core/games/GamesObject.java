/*
 * Immutable descriptor of a game. The constructor always sets enabled to true, whatever the other
 * arguments are.
 */
package cz.dalvenex.core.games;

public class GamesObject {

    public GamesObject(int id, String name, boolean paid) {
        this.name = name;
        this.paid = paid;
        this.enabled = true;
        this.id = id;
    }

    public final String name;
    public final boolean paid;
    public final boolean enabled;
    public final int id;
}
