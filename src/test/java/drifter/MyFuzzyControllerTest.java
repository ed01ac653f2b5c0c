/*
 * Checks the fuzzy controllers: each must report its missing rule file, steer and set speed by
 * where the waypoint lies, start straight at a waypoint ahead, and expect nothing of a null car.
 */
package drifter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import simplerace.Vector2d;
import simplerace.Vehicle;

public class MyFuzzyControllerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bothSayWhichRuleFileTheyCantLoad() throws Exception {
        // Race runs in its own JVM with this one's java binary and class path, inside the empty
        // temporary folder, so the relative path fcl/steering.fcl names no file there; its error
        // output joins the same stream.
        Process race = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "simplerace.Race",
                "drifter.MyFuzzyController", "drifter.MyFuzzyControllerns")
                .directory(folder.getRoot()).redirectErrorStream(true).start();
        String out = new String(race.getInputStream().readAllBytes());
        race.waitFor();
        // A limit of -1 keeps trailing empty pieces, so the piece count minus one counts every
        // occurrence, even one at the very end: one for each controller.
        assertEquals(2, out.split("Can't load file: 'fcl/steering.fcl'", -1).length - 1);
    }

    @Test
    public void steeringRulesTurnTowardTheWaypoint() {
        MyFuzzyController c = new MyFuzzyController();
        Vehicle car = new Vehicle(new Vector2d(100, 200), 0);
        // Ten full-forward steps (command 7: drive 2, steer 1) leave the car moving along +x, near
        // x 121 on y 200.
        for (int i = 0; i < 10; i++)
            car.update(7);
        // The remainder by 3 is the steer part; moving forward, steer 2 raises the orientation and
        // turns the car toward +y, where (300,300) lies, while steer 0 turns it toward (300,100).
        assertEquals(2, c.gotoTarget(car, new Vector2d(300, 300), new Vector2d(300, 300)) % 3);
        assertEquals(0, c.gotoTarget(car, new Vector2d(300, 100), new Vector2d(300, 100)) % 3);
        assertEquals(1, c.gotoTarget(car, new Vector2d(300, 200), new Vector2d(300, 200)) % 3);
    }

    @Test
    public void speedRulesExpectLessNearOrAsideThanFarAhead() {
        MyFuzzyController c = new MyFuzzyController();
        c.speed.setValue(5);
        c.next.setValue(0);
        double[][] headingAndDistance = { { 0, 300 }, { 0, 30 }, { 2, 300 }, { -2, 300 } };
        double[] expected = new double[4];
        for (int i = 0; i < 4; i++) {
            c.heading.setValue(headingAndDistance[i][0]);
            c.dist.setValue(headingAndDistance[i][1]);
            c.speedRuleSet.evaluate();
            expected[i] = c.expected_speed.getLatestDefuzzifiedValue();
            // Case 0, far and dead ahead, is the reference that every other case must stay below.
            assertTrue(i == 0 || expected[i] < expected[0]);
        }
    }

    @Test
    public void sensibleGoesStraightForwardAtAWaypointAhead() {
        Vehicle car = new Vehicle(new Vector2d(100, 200), 0);
        assertEquals(7, MyFuzzyController.sensible(car, new Vector2d(200, 200), true, 10).getCommands().getInt(0));
    }

    @Test
    public void expectsNoStepsOfNoCar() {
        Vector2d wp = new Vector2d(100, 100);
        assertEquals(10000, new MyFuzzyController().expect(null, wp, wp, MyFuzzyController.maxSteps));
        assertEquals(10000, new MyFuzzyControllerns().expect(null, wp, wp, MyFuzzyControllerns.maxSteps));
    }
}
