/*
 * Drives each controller class through Race and reads its private plan fields by reflection. It
 * checks that a controller takes waypoints alone, issues its stored plan step by step and replaces
 * it for a new waypoint or after a wall hit, and heads for the next waypoint when the other car is
 * nearer the current one.
 */
package drifter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import simplerace.Controller;
import simplerace.Race;
import simplerace.Vector2d;
import simplerace.Vehicle;

/** Each controller in the race, built by class name as the race builds it. */
@RunWith(Parameterized.class)
public class RaceTest {

    @Parameters(name = "{0}")
    public static List<String> classNames() {
        return Arrays.asList("drifter.MyFuzzyController", "drifter.MyFuzzyControllerns");
    }

    final String className;
    final Controller controller;

    public RaceTest(String className) throws ReflectiveOperationException {
        this.className = className;
        controller = newController();
    }

    Controller newController() throws ReflectiveOperationException {
        return (Controller) Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** A field of the controller under test: both keep their plan under the same names. */
    @SuppressWarnings("unchecked")
    <T> T field(String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = controller.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(controller);
    }

    /** A race of the controller under test driving the first car, and one of its kind for the second. */
    Race race(Vehicle[] cars, Vector2d... wps) throws ReflectiveOperationException {
        // Car 0 gets the controller under test and a second car a fresh instance of its own;
        // copying to cars.length drops the null slot in a race alone.
        Controller[] controllers = { controller, cars.length > 1 ? newController() : null };
        return new Race(Arrays.copyOf(controllers, cars.length), cars, wps);
    }

    @Test
    public void takesWaypointsAlone() throws ReflectiveOperationException {
        Race race = new Race(className);
        // run resets the controllers first, then takes 300 steps over the waypoints drawn from the
        // fixed seed.
        race.run(300);
        assertTrue(race.getTaken(0) > 0);
    }

    @Test
    public void followsItsPlanAndPlansAgainForANewWaypoint() throws ReflectiveOperationException {
        Vehicle car = new Vehicle(new Vector2d(200, 200), 0);
        Vector2d[] wps = { new Vector2d(300, 200), new Vector2d(300, 320), new Vector2d(100, 100) };
        Race race = race(new Vehicle[] { car }, wps);
        race.step();
        // After the first step, stps holds the commands still to come, so a copy of it can replay
        // them on a ghost car.
        IntArrayList plan = field("stps"), commands = new IntArrayList(plan);
        Vehicle ghost = car.copy();
        while (race.getTaken(0) == 0) {
            ghost.update(commands.removeInt(0));
            race.step();
            assertSame(plan, field("stps"));
            // The plan stays the same list and the ghost matches the car exactly, so each step the
            // controller issues the plan's next command.
            assertEquals(0, ghost.getPosition().dist(car.getPosition()), 0);
        }
        // The controller sees the new current waypoint only on the step after it is taken, so one
        // more step is needed before oldWp holds wps[1] and the plan is a new list.
        race.step();
        assertSame(wps[1], field("oldWp"));
        assertNotSame(plan, field("stps"));
    }

    @Test
    public void plansAgainAfterACollision() throws ReflectiveOperationException {
        Vehicle car = new Vehicle(new Vector2d(20, 200), Math.PI);
        // Eight full-forward steps facing -x leave the car about 6 from the left wall at about 3 a
        // step, so the loop below stops at its first wall hit.
        for (int i = 0; i < 8; i++)
            car.update(7);
        Race race = race(new Vehicle[] { car }, new Vector2d(100, 200), new Vector2d(100, 300));
        for (int step = 0; step < 5 && !car.justCollided(); step++)
            race.step();
        IntArrayList plan = field("stps");
        // At the hit the old plan still has commands left; the next step must replace it.
        assertTrue(car.justCollided() && plan.size() > 0);
        race.step();
        assertNotSame(plan, field("stps"));
    }

    @Test
    public void theUnderdogHeadsForTheNextWaypoint() throws ReflectiveOperationException {
        Vehicle car = new Vehicle(new Vector2d(50, 50), 0), other = new Vehicle(new Vector2d(300, 200), 0);
        // the other car is nearer the waypoint, and the next one lies at a smaller angle than the current one
        Race race = race(new Vehicle[] { car, other }, new Vector2d(330, 200), new Vector2d(150, 20));
        race.step();
        // loopCount is read from car 0's controller; a negative orientation means the car turned
        // toward (150,20), which lies below it, rather than toward (330,200).
        assertEquals(1, (int) field("loopCount"));
        assertTrue(car.getOrientation() < 0);
    }
}
