/*
 * Checks Path's plans by replaying their commands on a car or through Path.updateSpeed, and the
 * cases where run, combine and softBrake must give null.
 */
package drifter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import simplerace.Vector2d;
import simplerace.Vehicle;

public class PathTest {

    @Test
    public void runBringsAMovingCarToItsDistanceAtTheExpectedSpeed() {
        Vehicle car = new Vehicle(new Vector2d(0, 100), 0);
        for (int i = 0; i < 30; i++)
            car.update(7);
        // Thirty steps of command 7 at orientation 0 never turn the car and keep it on y 100, so x
        // alone measures its progress.
        double end = car.getPosition().x + 100;
        Path path = Path.run(car.getVelocity().x, 100, 6, 150);
        assertNotNull(path);
        for (int cmd : path.getCommands())
            car.update(cmd);
        assertEquals(end, car.getPosition().x, 20);
        assertTrue(car.getVelocity().x <= 6);
    }

    @Test
    public void runGivesNullPastMaxStepsAndCombineForACutOutsideTheFirstPath() {
        assertNull(Path.run(0, 2000, 20, 10));
        Path first = Path.runAllCmd(0, 100, 7), second = Path.runAllCmd(2, 50, 4);
        // Cuts of -1 and of the first path's step count both lie outside its steps, and each gives
        // null.
        assertNull(Path.combine(first, -1, second));
        assertNull(Path.combine(first, first.getNoOfSteps(), second));
    }

    @Test
    public void runOnTheStepsThatFullAccelerationTakesReportsWhereItsCommandsEnd() {
        Path path = Path.run(0, 100, 1, 21);
        assertNotNull(path);
        double speed = 0, dist = 100;
        for (int cmd : path.getCommands()) {
            speed = Path.updateSpeed(speed, cmd);
            // Each step the updated speed is the distance covered, as in Vehicle.update, which
            // changes the velocity before it moves the position.
            dist -= speed;
        }
        assertTrue(path.getNoOfSteps() <= 21 && Math.abs(dist) <= 20);
        assertEquals(speed, path.getFinalSpeed(), 1e-9);
        assertEquals(Math.abs(dist), path.getFinalDist(), 1e-9);
    }

    @Test
    public void softBrakeGivesNullWhenBrakingCannotArriveWithinMaxSteps() {
        // Even ten steps kept at the starting speed of 10 would only just cover the 100.
        assertNull(Path.softBrake(10, 100, 5, 10));
    }
}
