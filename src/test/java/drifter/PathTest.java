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
        assertNull(Path.combine(first, -1, second));
        assertNull(Path.combine(first, first.getNoOfSteps(), second));
    }
}
