/*
 * Stand-in for the simplerace host: a controller that the race builds by
 * class name and asks for a command (0..8) each step.
 */
package simplerace;

public interface Controller {

    int control(SensorModel inputs);

    void reset();
}
