/*
 * Scrolls an obstacle down by subtracting the distance from its y.
 */
package cz.dalvenex.core.game.flow.obstacles;

public class ObstacleMover {

    public void moveDown(IObstacle item, float deltaLength) {
        item.setYaxis(item.getYaxis() - deltaLength);
    }

}
