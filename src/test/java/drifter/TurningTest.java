/*
 * Checks Turning's plans by replaying them on copies of one shared standing car until a copy comes
 * within 20 of the waypoint, the radius at which Race counts a waypoint taken.
 */
package drifter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import simplerace.Vector2d;
import simplerace.Vehicle;

public class TurningTest {

    /**
     * The tests themselves only ever update copies of this car.
     */
    static final Vehicle car = new Vehicle(new Vector2d(200, 200), 0);

    /** Whether the commands bring a copy of the car within 20 of wp. */
    static boolean reaches(Vehicle car, IntArrayList cmds, Vector2d wp) {
        Vehicle tmp = car.copy();
        for (int cmd : cmds) {
            tmp.update(cmd);
            if (tmp.getPosition().dist(wp) <= 20)
                return true;
        }
        return false;
    }

    @Test
    public void plansBringTheCarToAWaypointAheadBehindAndAsideTurningTowardIt() {
        Vector2d ahead = new Vector2d(320, 200), behind = new Vector2d(100, 230), aside = new Vector2d(200, 290);
        assertTrue(reaches(car, Turning.forwardOnly(car, ahead, ahead, 5, 150, false).getCommands(), ahead));
        IntArrayList backward = Turning.backwardOnly(car, behind, behind, 5, 150, false).getCommands();
        assertTrue(reaches(car, backward, behind));
        // Backing up, the speed along the car is negative, so steer 2 lowers the orientation and
        // the rear swings toward +y, where (100,230) lies; cmd / 3 of 0 means every step drives
        // backward.
        assertEquals(2, backward.getInt(0));
        for (int cmd : backward)
            assertEquals(0, cmd / 3);
        IntArrayList turn = Turning.mustHit(car, aside, aside, 5, 150).getCommands();
        assertTrue(reaches(car, turn, aside));
        // Command 8 drives forward with steer 2, turning toward +y, where (200,290) lies.
        assertEquals(8, turn.getInt(0));
    }

    @Test
    public void aNullCarGivesNull() {
        Vector2d wp = new Vector2d(300, 200);
        assertNull(Turning.forwardOnly(null, wp, wp, 5, 150, false));
        assertNull(Turning.turnForwardOnly(null, wp, wp, 150, false));
        assertNull(Turning.mustHit(null, wp, wp, 5, 150));
    }

    @Test
    public void forwardOnlyTurnsUntilItFacesAWaypointOffToTheSide() {
        Vector2d wp = new Vector2d(280, 260);
        assertTrue(reaches(car, Turning.forwardOnly(car, wp, wp, 5, 150, false).getCommands(), wp));
    }

    @Test
    public void adjustBackwardKeepsTheCommandThatLedToTheStepItPlansFrom() {
        Vector2d wp = new Vector2d(100, 250);
        IntArrayList cmds = new IntArrayList();
        for (int i = 0; i < 60; i++)
            cmds.add(1);
        assertTrue(reaches(car, Turning.adjustBackward(car, wp, wp, cmds, 5, 150), wp));
        assertTrue(reaches(car, Turning.adjustBackward(car, wp, new Vector2d(100, 350), cmds, 5, 150), wp));
    }

    @Test
    public void softBrakeGivesNullWhenNoBrakingStepCoastsToTheWaypointSlowEnough() {
        Vehicle moving = car.copy();
        moving.update(7);
        // Two full-forward steps leave the car near x 201.2 at about 0.79 a step, some 39 short of
        // the waypoint.
        moving.update(7);
        Vector2d wp = new Vector2d(240, 200);
        assertNull(Turning.softBrake(moving, wp, wp, 0, 50));
    }
}
