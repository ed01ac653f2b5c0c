/*
 * Stand-in for jFuzzyLogic's membership functions: the two shapes that the
 * project's rule files use, TRIAN a b c and TRAPE a b c d.
 */
package net.sourceforge.jFuzzyLogic.rule;

public class MembershipFunction {

    private final double[] parameters;

    MembershipFunction(double[] parameters) {
        this.parameters = parameters;
    }

    /** Moves one point of the shape: a, b, c (and d) are the indexes 0, 1, 2 (and 3). */
    public void setParameter(int index, double value) {
        parameters[index] = value;
    }

    /**
     * @return 0 outside a..d, rising from a to b, 1 from b to c, falling from c to d
     * (a triangle's b and c are its peak)
     */
    double membership(double x) {
        double a = parameters[0], b = parameters[1];
        double c = parameters[parameters.length - 2], d = parameters[parameters.length - 1];
        if (x <= a || x >= d)
            return 0;
        if (x < b)
            return (x - a) / (b - a);
        if (x > c)
            return (d - x) / (d - c);
        return 1;
    }
}
