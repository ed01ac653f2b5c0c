/*
 * Stand-in for the simplerace host: a car and its motion, with the constants
 * that drifter.Path plans with. A command is 3 * drive + steer: drive 0
 * backward, 1 neutral, 2 forward; steer 0 and 2 turn, 1 goes straight.
 */
package simplerace;

public class Vehicle {

    static final double mass = 10.0;
    static final double constantDrag = 0.2;
    static final double motorForceForward = 4.0;
    static final double motorForceBackward = 2.0;
    static final double turningRadius = 25.0;
    static final double maxLateralTyreTraction = 2.0;

    final Vector2d position;
    final Vector2d velocity;
    double orientation;
    boolean collided;

    /** A car standing still at position, facing orientation. */
    public Vehicle(Vector2d position, double orientation) {
        this(position, new Vector2d(0, 0), orientation, false);
    }

    private Vehicle(Vector2d position, Vector2d velocity, double orientation, boolean collided) {
        this.position = new Vector2d(position.x, position.y);
        this.velocity = new Vector2d(velocity.x, velocity.y);
        this.orientation = orientation;
        this.collided = collided;
    }

    public Vehicle copy() {
        return new Vehicle(position, velocity, orientation, collided);
    }

    public void update(int command) {
        collided = false;
        int drive = command / 3, steer = command % 3;
        double force = drive == 2 ? motorForceForward : drive == 0 ? -motorForceBackward : 0;
        velocity.x += (force * Math.cos(orientation) - constantDrag * velocity.x) / mass;
        velocity.y += (force * Math.sin(orientation) - constantDrag * velocity.y) / mass;

        // the part of the velocity along the car turns it: backward turns the other way
        double speed = velocity.x * Math.cos(orientation) + velocity.y * Math.sin(orientation);
        orientation = Utils.correctAngle(orientation + (steer - 1) * speed / turningRadius);

        // the tyres hold the sideways part back by at most so much a step: a fast car slides
        double sideX = -Math.sin(orientation), sideY = Math.cos(orientation);
        double lateral = velocity.x * sideX + velocity.y * sideY;
        double grip = Math.signum(lateral) * Math.min(Math.abs(lateral), maxLateralTyreTraction / mass);
        velocity.x -= grip * sideX;
        velocity.y -= grip * sideY;

        position.x += velocity.x;
        position.y += velocity.y;
    }

    public Vector2d getPosition() {
        return position;
    }

    public Vector2d getVelocity() {
        return velocity;
    }

    public double getOrientation() {
        return orientation;
    }

    /** @return whether the car met a wall in the last step */
    public boolean justCollided() {
        return collided;
    }
}
