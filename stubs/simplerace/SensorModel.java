/*
 * Stand-in for the simplerace host: what a controller is told each step.
 */
package simplerace;

public class SensorModel {

    private final Race race;
    private final Vehicle car;

    SensorModel(Race race, Vehicle car) {
        this.race = race;
        this.car = car;
    }

    public Race getSimulation() {
        return race;
    }

    /** @return the position of this controller's own car */
    public Vector2d getPosition() {
        return car.getPosition();
    }

    public Vector2d getNextWaypointPosition() {
        return race.waypoint(0);
    }

    public Vector2d getNextNextWaypointPosition() {
        return race.waypoint(1);
    }
}
