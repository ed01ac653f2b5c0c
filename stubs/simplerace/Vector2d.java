/*
 * Stand-in for the simplerace host: a point or a velocity in the arena.
 */
package simplerace;

public class Vector2d {

    public double x, y;

    public Vector2d(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double mag() {
        return Math.sqrt(x * x + y * y);
    }

    public double dist(Vector2d other) {
        return Math.hypot(x - other.x, y - other.y);
    }
}
