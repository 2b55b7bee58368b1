/*
 * Checks that Evolution levels are reached exactly at their point thresholds and are capped at the
 * top level.
 */
package cz.dalvenex.core.evolution;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EvolutionTest {

    @Test
    public void levelsAreReachedAtTheirPoints() {
        // Negative points and points below 1000 both fall to the 0-point level; Integer.MAX_VALUE
        // stops at the 1,000,000 level.
        assertEquals(0, Evolution.getHighest(-5).points);
        assertEquals(0, Evolution.getHighest(999).points);
        assertEquals(1000, Evolution.getHighest(1000).points);
        assertEquals("evolution_3.png", Evolution.getHighest(12000).gameDrawable);
        assertEquals(1000000, Evolution.getHighest(Integer.MAX_VALUE).points);
        // getToPoints counts the levels reached: none for -1, two (0 and 1000) for 1000, and all
        // ten for a million.
        assertEquals(0, Evolution.getToPoints(-1).size());
        assertEquals(2, Evolution.getToPoints(1000).size());
        assertEquals(10, Evolution.getToPoints(1000000).size());
    }
}
