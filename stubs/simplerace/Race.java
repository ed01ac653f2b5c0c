/*
 * Stand-in for the simplerace host: the two-car waypoint race. It builds one
 * controller for each class name given, places a car for each, and each step
 * asks every controller for a command and moves its car; the first car within
 * 20 of the current waypoint takes it, and the next one becomes current.
 */
package simplerace;

import java.util.Random;

public class Race {

    static final double size = 400;
    static final int steps = 1000;
    static final long seed = 1;

    private final Controller[] controllers;
    private final Vehicle[] cars;
    private final Vector2d[] waypoints;
    private final int[] taken;
    private int current = 0;

    /** A race of the given controllers and cars over the given row of waypoints. */
    public Race(Controller[] controllers, Vehicle[] cars, Vector2d[] waypoints) {
        this.controllers = controllers;
        this.cars = cars;
        this.waypoints = waypoints;
        this.taken = new int[cars.length];
    }

    /** A race of one car for each controller class named, over waypoints drawn from a fixed seed. */
    public Race(String... classNames) throws ReflectiveOperationException {
        this(new Controller[classNames.length], new Vehicle[classNames.length], new Vector2d[steps]);
        for (int i = 0; i < classNames.length; i++) {
            controllers[i] = (Controller) Class.forName(classNames[i]).getDeclaredConstructor().newInstance();
            cars[i] = new Vehicle(new Vector2d(size / 2 + 20 * i, size / 2), -Math.PI / 2);
        }
        Random random = new Random(seed);
        for (int i = 0; i < waypoints.length; i++)
            waypoints[i] = new Vector2d(20 + random.nextDouble() * (size - 40), 20 + random.nextDouble() * (size - 40));
    }

    public Vehicle getFirstVehicle() {
        return cars[0];
    }

    /** @return the other car, or null in a race alone */
    public Vehicle getSecondVehicle() {
        return cars.length > 1 ? cars[1] : null;
    }

    /** @return the current waypoint (ahead 0) or one after it (ahead 1) */
    Vector2d waypoint(int ahead) {
        return waypoints[(current + ahead) % waypoints.length];
    }

    /** @return the waypoints that the car of that index has taken */
    public int getTaken(int car) {
        return taken[car];
    }

    public void step() {
        int[] commands = new int[cars.length];
        for (int i = 0; i < cars.length; i++)
            commands[i] = controllers[i].control(new SensorModel(this, cars[i]));
        for (int i = 0; i < cars.length; i++) {
            cars[i].update(commands[i]);
            keepInside(cars[i]);
        }
        for (int i = 0; i < cars.length; i++) {
            if (cars[i].getPosition().dist(waypoint(0)) <= 20) {
                taken[i]++;
                current++;
                break;
            }
        }
    }

    /** Puts a car that left the arena back inside, its velocity into the wall turned back and damped. */
    private static void keepInside(Vehicle car) {
        Vector2d p = car.position, v = car.velocity;
        if (p.x < 0 || p.x > size) {
            p.x = Math.max(0, Math.min(size, p.x));
            v.x = -v.x / 2;
            car.collided = true;
        }
        if (p.y < 0 || p.y > size) {
            p.y = Math.max(0, Math.min(size, p.y));
            v.y = -v.y / 2;
            car.collided = true;
        }
    }

    /** Resets the controllers and runs the race for so many steps. */
    public void run(int steps) {
        for (Controller controller : controllers)
            controller.reset();
        for (int i = 0; i < steps; i++)
            step();
    }

    public static void main(String[] args) throws ReflectiveOperationException {
        Race race = new Race(args);
        race.run(steps);
        for (int i = 0; i < args.length; i++)
            System.out.println(args[i] + ": " + race.getTaken(i) + " waypoints");
    }
}
