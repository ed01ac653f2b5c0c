/*
 * Plans one-dimensional motion toward a target by simulating a speed model step by step: each step
 * applies a command to the speed, then subtracts the new speed from the remaining distance. The
 * static simulators repeat one command or replay a list, and each records the per-step speed,
 * remaining distance and command in aligned lists. The goal counts as reached once the absolute
 * remaining distance is 20 or less. The expected-speed planners search for the step at which to
 * stop accelerating or braking, and splice the recorded prefix to a simulated tail with combine.
 */
package drifter;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import simplerace.Constants;

public class Path implements Constants {

    public final static int num = 100, num_of_instantiations = 1;
    final static double diagonal = Math.sqrt(400*400+400*400);
    final static double mass = 10.0;
    final static double constantDrag = 0.2;
    final static double motorForceForward = 4.0;
    final static double motorForceBackward = 2.0;
    final static double turningRadius = 25.0;
    final static double maxLateralTyreTraction = 2.0;
    final static double minimumSlipAngleToCareAbout = Math.PI / 16.0;
    /**
     * finalDist is signed, so it goes negative once a step overshoots the target; getFinalDist
     * hides that sign.
     */
    double initialSpeed, finalSpeed, expectedSpeed, initialDist, finalDist;

    /**
     * maxSteps defaults to 1000 for paths built with the shorter constructors; noOfSteps is the
     * number of entries recorded in the three lists.
     */
    int maxSteps = 1000;
    int noOfSteps;
    /**
     * Index k of dist, steps and commands all describe step k: the remaining distance and speed
     * after it, and the command applied in it.
     */
    DoubleArrayList dist = new DoubleArrayList();
    DoubleArrayList steps = new DoubleArrayList();
    IntArrayList commands = new IntArrayList();
    /**
     * Keeps the given lists themselves as its per-step records.
     */
    public Path(double initialSpeed, double expectedSpeed, double initialDist, int maxSteps, DoubleArrayList dist, DoubleArrayList steps, IntArrayList commands) {
        this.initialSpeed = initialSpeed;
        this.expectedSpeed = expectedSpeed;
        this.initialDist = initialDist;
        this.maxSteps = maxSteps;
        this.dist = dist;
        this.steps = steps;
        this.commands = commands;
    }
    public Path(double initialSpeed, double expectedSpeed, double initialDist, int maxSteps) {
        this.initialSpeed = initialSpeed;
        this.expectedSpeed = expectedSpeed;
        this.initialDist = initialDist;
        this.maxSteps = maxSteps;
    }

    /**
     * Leaves expectedSpeed at 0, maxSteps at 1000 and the three lists empty; the simulators fill
     * them in.
     */
    public Path(double initialSpeed, double initialDist) {
        this.initialSpeed = initialSpeed;
        this.initialDist = initialDist;
    }


    public Path(double initialSpeed, double expectedSpeed, double initialDist) {
        this.initialSpeed = initialSpeed;
        this.expectedSpeed = expectedSpeed;
        this.initialDist = initialDist;
    }


    public int getNoOfSteps() {
        return noOfSteps;
    }

    public void setNoOfSteps(int noOfSteps) {
        this.noOfSteps = noOfSteps;
    }

    public double getInitialSpeed() {
        return initialSpeed;
    }

    public void setInitialSpeed(double initialSpeed) {
        this.initialSpeed = initialSpeed;
    }

    public double getFinalSpeed() {
        return finalSpeed;
    }


    public double getExpectedSpeed() {
        return expectedSpeed;
    }

    public void setExpectedSpeed(double expectedSpeed) {
        this.expectedSpeed = expectedSpeed;
    }

    public double getInitialDist() {
        return initialDist;
    }

    public void setInitialDist(double initialDist) {
        this.initialDist = initialDist;
    }


    /**
     * Callers compare this against 20, so an overshoot and an undershoot of equal size count the
     * same.
     */
    public double getFinalDist() {
        return Math.abs(finalDist);
    }

    public int getMaxSteps() {
        return maxSteps;
    }

    public void setMaxSteps(int maxSteps) {
        this.maxSteps = maxSteps;
    }

    public DoubleArrayList getDist() {
        return dist;
    }

    public void setDist(DoubleArrayList dist) {
        this.dist = dist;
    }

    public DoubleArrayList getSteps() {
        return steps;
    }

    public void setSteps(DoubleArrayList steps) {
        this.steps = steps;
    }

    public IntArrayList getCommands() {
        return commands;
    }

    public void setCommands(IntArrayList commands) {
        this.commands = commands;
    }

    // command 7 accelerates, command 1 brakes/reverses, anything else coasts
    public static double updateSpeed(double speed, int command) {
        // Speed moves by (force - drag * speed) / mass each step, for example 10 becomes 10 + (4 -
        // 2) / 10 = 10.2 under 7, 10 - (2 + 2) / 10 = 9.6 under 1, and 10 - 2 / 10 = 9.8 when
        // coasting; full forward settles where 4 = 0.2 * speed, at 20.
        if (command == 7) return speed + (motorForceForward - speed * constantDrag) / mass;
        if (command == 1) return speed - (motorForceBackward + speed * constantDrag) / mass;
        return speed - speed * constantDrag / mass;
    }

    public void setFinalSpeed(double finalSpeed) {
        this.finalSpeed = finalSpeed;
    }

    public void setFinalDist(double finalDist) {
        this.finalDist = finalDist;
    }

    public static Path runAllCmd(double speed, double dist, int cmd){
        Path path = new Path(speed, dist);
        DoubleArrayList steps = path.getSteps();
        DoubleArrayList distance = path.getDist();
        IntArrayList cmds = path.getCommands();
        int t = 0;
        // No step limit: the loop ends only when the remaining distance is within 20.
        while (Math.abs(dist) > 20) {
            cmds.add(cmd);
            speed = updateSpeed(speed, cmd);
            dist -= speed;

            steps.add(speed);
            distance.add(dist);
            t++;
        }
        path.setNoOfSteps(t);
        // The limit of the result is set to the number of steps actually taken.
        path.setMaxSteps(t);
        path.setFinalDist(dist);
        path.setFinalSpeed(speed);
        return path;
    }


    public static Path runAllCmd(double speed, double dist, int cmd, int maxSteps){
        Path path = new Path(speed, dist);
        DoubleArrayList steps = path.getSteps();
        DoubleArrayList distance = path.getDist();
        IntArrayList cmds = path.getCommands();
        int t = 0;

        // Same as the unbounded version, but also stops after maxSteps steps, so the goal may not
        // be reached.
        while (Math.abs(dist) > 20 && t < maxSteps) {
            cmds.add(cmd);
            speed = updateSpeed(speed, cmd);
            dist -= speed;
            steps.add(speed);
            distance.add(dist);
            t++;
        }
        path.setNoOfSteps(t);
        path.setMaxSteps(t);
        path.setFinalDist(dist);
        path.setFinalSpeed(speed);
        return path;
    }


    public static Path run(double speed, double dist, IntArrayList cmds, int maxSteps) {
        Path path = new Path(speed, dist);
        DoubleArrayList steps = path.getSteps();
        DoubleArrayList distance = path.getDist();
        IntArrayList commds = path.getCommands();

        int t = 0;
        // Replays at most maxSteps commands from cmds, without checking whether the target is
        // reached.
        while (t < cmds.size() && t < maxSteps) {
            int cmd = cmds.getInt(t);
            commds.add(cmd);
            speed = updateSpeed(speed, cmd);
            dist -= speed;
            steps.add(speed);
            distance.add(dist);
            t++;
        }
        path.setNoOfSteps(t);
        // Keeps the requested limit rather than the step count.
        path.setMaxSteps(maxSteps);
        path.setFinalDist(dist);
        path.setFinalSpeed(speed);
        return path;
    }

    //first cut = end step of path
    public static Path combine(Path first, int cut, Path snd) {
        // cut must index a recorded step of first.
        if (cut < 0 || cut >= first.getNoOfSteps())
            return null;
        DoubleArrayList dist = first.getDist();
        DoubleArrayList steps = first.getSteps();
        IntArrayList cmds = first.getCommands();
        // Exact equality holds when snd was simulated from distance entry cut of first, as the
        // planners do.
        if (dist.getDouble(cut) == snd.getInitialDist()) {
            // The prefix keeps steps 0 through cut inclusive, then snd's steps follow.
            DoubleArrayList d = new DoubleArrayList(dist.subList(0, cut + 1));
            DoubleArrayList s = new DoubleArrayList(steps.subList(0, cut + 1));
            IntArrayList c = new IntArrayList(cmds.subList(0, cut + 1));
            d.addAll(snd.getDist());
            s.addAll(snd.getSteps());
            c.addAll(snd.getCommands());

            Path rs = new Path(first.initialSpeed, snd.expectedSpeed, first.initialDist, first.maxSteps, d, s, c);
            // Final values come from snd, since its steps form the end of the result.
            rs.setNoOfSteps(c.size());
            rs.setFinalDist(snd.finalDist);
            rs.setFinalSpeed(snd.finalSpeed);
            return rs;
        }
        return null;
    }

    public static Path softBrake(double speed, double dist, double expectedSpeed, int maxSteps) {
        // Tries plain coasting (command 4) first; if coasting cannot reach within 20, braking
        // cannot either, so null.
        Path tmp = runAllCmd(speed, dist, 4, maxSteps);
        if (tmp.getFinalDist() > 20)
            return null;
        // Coasting already arrives slower than expected, so no braking is needed.
        if (tmp.getFinalSpeed() < expectedSpeed)
            return tmp;
        Path rs = runAllCmd(speed, dist, 1, maxSteps);
        // If braking the whole way still arrives too fast, the braking path is returned unless it
        // ran out of steps short of the target.
        if (rs.getFinalSpeed() > expectedSpeed)
            return (rs.getNoOfSteps() == maxSteps && rs.getFinalDist() > 20) ? null : rs;

        Path r = null;
        DoubleArrayList steps = rs.getSteps();
        DoubleArrayList distance = rs.getDist();

        int i = 0, len = rs.getNoOfSteps();
        // Finds the earliest braking step after which coasting reaches the target at or below the
        // expected speed.
        for (; i < len; i++) {
            double sp = steps.getDouble(i);
            double d = distance.getDouble(i);
            // The budget shrinks by the i + 1 braking steps already spent.
            r = runAllCmd(sp, d, 4, maxSteps - 1 - i);
            if (r.getFinalDist() <= 20 && r.getFinalSpeed() <= expectedSpeed)
                break;
        }
        // If no step qualifies, i equals len and combine returns null.
        return combine(rs, i, r);
    }

    /**
     * Plans full acceleration (command 7), then, if that arrives too fast, looks for where to
     * switch from accelerating to a softBrake tail.
     */
    public static Path run(double speed, double dist, double expectedSpeed, int maxSteps){
        Path rs = runAllCmd(speed, dist, 7);
        // Even the fastest path needs more than maxSteps, so no plan fits.
        if (rs.noOfSteps > maxSteps)
            return null;
        if (rs.getFinalSpeed() <= expectedSpeed)
            return rs;
        if (speed > expectedSpeed){
            // When already faster than expected, full braking is accepted if it reaches the target
            // without dropping below the expected speed.
            Path tmp = runAllCmd(speed, dist, 1, maxSteps);
            if (tmp.getFinalDist() <= 20 && (tmp.getFinalSpeed() >= expectedSpeed)) return tmp;
        }
        int i;
        int noOfForward = rs.noOfSteps;
        Path val;
        Path tmp = rs;
        DoubleArrayList steps = rs.getSteps();
        DoubleArrayList distance = rs.getDist();

        // Walks back from the last forward step, keeping the latest non-null softBrake tail until
        // one meets both the distance and speed goals.
        for (i = noOfForward - 1; i >= 0; i--) {
            double sp = steps.getDouble(i);
            double d = distance.getDouble(i);
            val = softBrake(sp, d, expectedSpeed, maxSteps - i - 1);
            // A failed tail restores i to the step of the last kept tail, which tmp still holds.
            if (val == null) { i++; break; }
            else tmp = val;
            if(tmp != null && tmp.getFinalDist() <= 20 && (tmp.getFinalSpeed() <= expectedSpeed)) break;
        }

        // No tail was ever found, so the pure acceleration path is returned.
        if(tmp == rs) return rs;
        if(i >= 0)
        return combine(rs, i, tmp);
        return rs;
    }

}
