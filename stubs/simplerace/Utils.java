/*
 * Stand-in for the simplerace host: its angle helper.
 */
package simplerace;

public class Utils {

    /**
     * @return the same angle in -PI..PI
     */
    public static double correctAngle(double angle) {
        return Math.IEEEremainder(angle, 2 * Math.PI);
    }
}
