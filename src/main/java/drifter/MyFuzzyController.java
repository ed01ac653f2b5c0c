package drifter;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.mg4j.util.MutableString;

import net.sourceforge.jFuzzyLogic.FIS;
import net.sourceforge.jFuzzyLogic.rule.FuzzyRuleSet;
import net.sourceforge.jFuzzyLogic.rule.Variable;

import simplerace.Constants;
import simplerace.Controller;
import simplerace.SensorModel;
import simplerace.Utils;
import simplerace.Vector2d;
import simplerace.Vehicle;

public class MyFuzzyController implements Constants, Controller
{

	FuzzyRuleSet fuzzyRuleSet;
	FuzzyRuleSet speedRuleSet;

	Variable heading_angle;
	Variable steer;
	Variable speed;
	Variable distance;
	Variable next_angle;

	Variable heading;
	Variable next;
	Variable dist;
	Variable expected_speed;
	Variable next_distance;
	static final int maxSteps = 150;
	static final int minDistanceToDrift = 150;
	static final double maxDistance = 3000.0;
	static final double maxAngle = 3.14159;
	private double diagonal = Math.sqrt(400*400+400*400);

	/**
	 * Constructor/Initialize fuzzy logic
	 */
	public MyFuzzyController() {
		// Load from 'FCL' file
		String fileName = "fcl/steering.fcl";
		// If a file fails to load, the constructor returns early and the rule sets and variables
		// stay null.
		FIS fis = FIS.load(fileName, false);
		// Error while loading?
		if( fis == null ) {
			System.err.println("Can't load file: '" + fileName + "'");
			return;
		}
		fuzzyRuleSet = fis.getFuzzyRuleSet();

		// Load from 'FCL' file
		fileName = "fcl/speed.fcl";
		fis = FIS.load(fileName, false);
		// Error while loading?
		if( fis == null ) {
			System.err.println("Can't load file: '" + fileName + "'");
			return;
		}
		speedRuleSet = fis.getFuzzyRuleSet();

		// get vars
		//	for fuzzyrules computing steering angle    
		heading_angle = fuzzyRuleSet.getVariable(new MutableString("heading_angle"));
		distance = fuzzyRuleSet.getVariable(new MutableString("distance"));
		next_angle = fuzzyRuleSet.getVariable(new MutableString("next_angle"));
		steer = fuzzyRuleSet.getVariable(new MutableString("steer"));

		//	for fuzzyrules computing desired speed     
		heading = speedRuleSet.getVariable(new MutableString("heading_angle"));
		dist = speedRuleSet.getVariable(new MutableString("distance"));
		next = speedRuleSet.getVariable(new MutableString("next_angle"));
		speed = speedRuleSet.getVariable(new MutableString("speed"));
		expected_speed = speedRuleSet.getVariable(new MutableString("expected_speed"));
	}

	/**
	 * Computes the angle between vector (C-B) and (A-B) with centre of rotation at B
	 */
	public static double angle(Vector2d A, Vector2d B, Vector2d C)
	{
		double xDiff = C.x - B.x;
		double yDiff = C.y - B.y;
		double angle = Math.atan2(yDiff, xDiff);

		xDiff = A.x - B.x;
		yDiff = A.y - B.y;

		return Utils.correctAngle(angle - Math.atan2(yDiff, xDiff));
	}

	/**
	 * 
	 * Computes the angle the car needs to turn to point at the waypoint
	 * @param pos current position
	 * @param orientation current orientation
	 * @param wp target waypoint
	 * 
	 */
	public static double getAngleToWaypoint(Vector2d pos, double orientation, Vector2d wp)
	{
		double xDiff = wp.x - pos.x;
		double yDiff = wp.y - pos.y;
		double angle = Math.atan2(yDiff, xDiff);
		angle = orientation - angle;
		// if we need to turn more than 180 degrees, it's faster to turn the other way
		return Utils.correctAngle(angle);
	}

	/**
	 * corrects a difference in angle to be in the range -PI to +PI
	 */
	public static double correctAngle(double angle)
	{
		while (angle < -Math.PI) angle += (2 * Math.PI);
		while (angle > Math.PI) angle -= (2 * Math.PI);
		return angle;
	}

	/**
	 * Computes the distance from car to the waypoint
	 */
	public static double getDistance(Vehicle car, Vector2d wp)
	{
		return car.getPosition().dist(wp);
	}


	/**
	 * Computes the angle for car to heading directly to the waypoint
	 */
	public static double getHeadingAngle(Vehicle car, Vector2d wp)
	{
		// What if we keep driving forward?
		Vehicle tmp = car.copy();
		double dist = getDistance(car, wp);
		// The copy drives full-throttle straight (command 7) until it has travelled the
		// straight-line distance to wp. The angle is then measured at the car between that
		// projected point and wp.
		for (double d = 0; d < dist; d = getDistance(car, tmp.getPosition())) {
			tmp.update(7);
		}
		// Compute angle between: current position, uninfluenced moving position and target
		return angle(tmp.getPosition(), car.getPosition(), wp); 
	}

	/**
	 * Computes the speed the car is heading at the waypoint
	 */

	public static double getSpeedToNextWaypoint(Vector2d velocity, double orientation)
	{
		//What speed is the magnitude of the velocity
		double velocityMagnitude = velocity.mag();

		//What direction are we travelling...
		double directionOfMovement = Math.atan2(velocity.y, velocity.x);

		//In relation to the direction that the car is facing?
		double directionDifference = directionOfMovement - orientation;

		//So only a component of our predicted velocity is actually in the correct direction for the waypoint
		double speedTowardsWaypoint = velocityMagnitude * Math.cos(directionDifference);

		// Velocity (3,4) facing 0 gives 5*0.6 = 3. The result is negative when moving backward.
		return speedTowardsWaypoint;
	}

	public static double getSpeed(Vehicle car) {
		return getSpeedToNextWaypoint(car.getVelocity(), car.getOrientation());
	}

	/**
	 * Compute a track from current, wp to nwp
	 */
	public Turning path(Vehicle car, Vector2d wp, Vector2d nwp)
	{
		IntArrayList p = new IntArrayList();
		DoubleArrayList d = new DoubleArrayList();
		ObjectArrayList<Vehicle> steps = new ObjectArrayList<Vehicle>();
		Vehicle tmp = car.copy();

		Turning rs = new Turning(tmp, wp, maxSteps);

		int count = 0;
		boolean ok;
		double dist;
		if ((ok = (getDistance(tmp, wp) <= 20.0)))
		{
			// no turn needed
		}
		else
		{
			// Until getting inside some nonnegative distance from target to stop or until the number of allowable turns is reached. (otherwise loop for ever)
			while (!ok && count++ <= maxSteps)
			{
				int cmd = gotoTarget(tmp, wp, nwp);
				tmp.update(cmd);
				p.add(cmd);
				dist= getDistance(tmp, wp);
				d.add(dist);
				steps.add(tmp.copy());
				ok =(dist <= 20.0);
			}
		}
		if (!ok) return null;
		rs.setDist(d);
		rs.setSteps(steps);
		rs.setCommands(p);
		rs.setNoOfSteps(p.size());

		return rs;
	}

	int minFound =0;
	public Turning drift(Vehicle car, Vector2d wp, Vector2d nwp, int maxSteps)
	{
		IntArrayList p = new IntArrayList();
		DoubleArrayList d = new DoubleArrayList();
		ObjectArrayList<Vehicle> steps = new ObjectArrayList<Vehicle>();
		Vehicle tmp = car.copy();

		Turning rs = new Turning(tmp, nwp, maxSteps);
		minFound = 0;
		int count = 0;
		double oldDist = getDistance(tmp, wp);
		boolean ok = (oldDist <= 20.0); // already inside?
		// The parameter maxSteps shadows the field. count++ <= maxSteps allows maxSteps+1 steps.
		while (count++ <= maxSteps) {
			int cmd = gotoTarget(tmp, nwp, nwp);
			tmp.update(cmd);
			p.add(cmd);
			double dist= getDistance(tmp, wp);
			d.add(dist);
			steps.add(tmp.copy());
			if (!ok) {
				// minFound counts steps up to and including the one that brings wp within 20. It
				// stays 0 when the car starts inside. flatOut, evaluate and control read it after
				// this call.
				minFound++;
				ok =(dist <= 20.0);
			}
			// If the distance to wp grows before wp is reached, the drift is a miss and is
			// abandoned. After wp is reached, the loop keeps heading for nwp until the step limit.
			if (!ok && oldDist < dist)  break;
			oldDist = dist;
		}
		if (!ok) return null;
		rs.setDist(d);
		rs.setSteps(steps);
		rs.setCommands(p);
		rs.setNoOfSteps(p.size());
		return rs;
	}

	public static boolean isTheSame(Vector2d v1, Vector2d v2) {
		if (v1.x == v2.x && v1.y == v2.y)  return true;
		return false;
	}

	/**
	 * Compute a track from current position to an objective
	 * 
	 * @param car current state of vehicle
	 * @param wp objective
	 * @param forw true for forward false for backward
	 * @param maxStep maximum turns 
	 * @return the computed track
	 */
	public static Turning sensible(Vehicle car, Vector2d wp, boolean forw, int maxStep) {
		Vehicle tmp = car.copy();
		double orientation = tmp.getOrientation();
		double distance = tmp.getPosition().dist(wp);
		double d = distance;
		// This is half the angle a 20-unit radius subtends at this distance. At 100 units,
		// atan(0.2)/2 is about 0.099 rad. Headings inside it drive straight.
		double theta = Math.atan(20.0/distance) /2.0;

		// Rotation needed to reach target
		double heading = correctAngle( forw ? getAngleToWaypoint(tmp.getPosition(), orientation, wp) :
			Math.PI - getAngleToWaypoint(tmp.getPosition(), orientation, wp));

		Turning t = new Turning(tmp, wp, maxSteps);
		ObjectArrayList<Vehicle> steps = t.getSteps();
		DoubleArrayList dist = t.getDist();
		IntArrayList cmds = t.getCommands();
		int i = 0;
		int cmd = 0;
		// The loop stops within 20 of wp, after maxStep commands, or once the summed speeds exceed
		// the starting distance.
		while (d >= 0 && distance > 20.0 && i < maxStep) {
			if (!forw)
				cmd = (Math.abs(heading) <= theta) ?
						1 : (heading > 0)
						? 0 : 2;
			else
				cmd = (Math.abs(heading) <= theta) ?
						7 : (heading > 0)
						? 6 : 8;
			cmds.add(cmd);
			tmp.update(cmd);
			d -= getSpeed(tmp);
			i++;
			orientation = tmp.getOrientation();
			distance = tmp.getPosition().dist(wp);
			theta = Math.atan(20.0/distance) /2.0;
			heading = forw ? correctAngle(getAngleToWaypoint(tmp.getPosition(), orientation, wp)) :
				correctAngle(Math.PI - getAngleToWaypoint(tmp.getPosition(), orientation, wp));
			dist.add(distance);
			steps.add(tmp.copy());
		}
		t.setNoOfSteps(i);
		return t;
	}

	/**
	 * Try to reach objective in one track or in minimum ones
	 */
	public Turning flatOut(Vehicle car, Vector2d wp, Vector2d nwp, int minStep) {
		double speed = getSpeed(car);
		// The car plans in reverse when its forward speed is zero or negative. Asking for
		// minStep+1 steps lets the size check below reject plans longer than minStep.
		Turning p = (speed <= 0) ? sensible(car, wp, false, minStep+1) : sensible(car, wp, true, minStep+1);

		// Not OK or longer then accepted
		if(p != null && p.getCommands().size() > minStep) return null;
		if(p == null) return null;

		if(isTheSame(wp, nwp) && Turning.isHitTarget(p.getSteps(), wp) != null)
			return p;

		ObjectArrayList<Vehicle> steps = p.getSteps();
		DoubleArrayList dist = p.getDist();

		int count = 0;

		double min = 30000;
		boolean found = false;
		Turning rs = null;

		for (int i = 0; i < p.getNoOfSteps(); i++) {
			double d = dist.getDouble(i);
			// Too far away to start drifting from here
			if (d > minDistanceToDrift)
				continue;

			Vehicle tmp = steps.get(i);
			Turning pp = drift(tmp, wp, nwp, minDistanceToDrift);
			// minFound was set by the drift call just above. This accepts a drift only if it
			// brought wp within 20 in fewer than minStep steps.
			if (pp != null && min > (pp.getNoOfSteps()+i) && minFound < minStep) {
				found = true;
				// A hit adds two to count and each later in-range step adds one. So scanning stops
				// at most four in-range steps after the first hit.
				count++;
				min = (pp.getNoOfSteps()+i);
				rs = Turning.combine(p, i, pp, wp);
			}
			// A further drift could give a better solution, so continue for
			// few steps
			if(found) count++;
			// Stop scanning a few steps after a solution was found
			if( count > 5)
				return rs;
		}
		return rs;
	}

	/**
	 * Evaluate objective 
	 */
	public Turning evaluate(Vehicle car, Vector2d wp, Vector2d nwp, int minStep) {
		double speed = getSpeed(car);

		Turning p = path(car, wp, nwp);

		// Not OK or longer then accepted
		if(p != null && p.getCommands().size() > minStep) return null;
		if(p == null) return null;

		if(isTheSame(wp, nwp))
			return p;

		ObjectArrayList<Vehicle> steps = p.getSteps();
		DoubleArrayList dist = p.getDist();

		int count = 0;

		double min = 30000;
		boolean found = false;
		Turning rs = null;

		for (int i = 0; i < p.getNoOfSteps(); i++) {
			double d = dist.getDouble(i);
			// Too far away to start drifting from here
			if (d > minDistanceToDrift)
				continue;

			Vehicle tmp = steps.get(i);
			Turning pp = drift(tmp, wp, nwp, minDistanceToDrift);
			// minFound was set by the drift call just above. This accepts a drift only if it
			// brought wp within 20 in fewer than minStep steps.
			if (pp != null && min > (pp.getNoOfSteps()+i) && minFound < minStep) {
				found = true;
				// A hit adds two to count and each later in-range step adds one. So scanning stops
				// at most four in-range steps after the first hit.
				count++;
				min = (pp.getNoOfSteps()+i);
				rs = Turning.combine(p, i, pp, wp);
			}
			// A further drift could give a better solution, so continue for
			// few steps
			if(found) count++;
			// Stop scanning a few steps after a solution was found
			if( count > 5)
				return rs;
		}
		return rs;
	}

	public static double correct(double angle, double maxAngle) {
		// Clamps angle to the range -maxAngle..maxAngle.
		return Math.min(maxAngle, Math.max(angle, -maxAngle));
	}

	/**
	 * Called towards target
	 */
	public int gotoTarget(Vehicle car, Vector2d wp, Vector2d nwp)
	{
		double heading = Math.min(maxAngle, Math.max(getHeadingAngle(car, wp), -maxAngle));
		double next = Math.min(maxAngle, Math.max(getHeadingAngle(car, nwp), -maxAngle));
		double distance = Math.min(getDistance(car, wp), maxDistance);
		double nextDist = Math.min(wp.dist(nwp), maxDistance);
		double angle = Math.max(Math.abs(angle(car.getPosition(), wp, nwp)), maxAngle);
		double theta = Math.abs(correct(Math.atan(20.0/distance) /2.0, maxAngle));

		// Speed part of the command: 0 backward, 1 neutral, 2 forward
		int s = 0;

		double speed = getSpeed(car);

		// The speed rule set decides only when far enough: over 50 units moving forward, or over
		// 40 when stopped or reversing. s is 2 if the wanted speed is at least the current one, 1
		// if it is lower but positive, and 0 otherwise.
		if ((speed > 0 && distance > 50.0) || ((speed <= 0) && (distance > 40.0))) {
			this.heading.setValue(heading);
			this.next.setValue(next);
			dist.setValue(distance);
			this.speed.setValue(speed);
			speedRuleSet.evaluate();
			double sp = expected_speed.getLatestDefuzzifiedValue();
			s = sp >= speed ? 2 : sp > 0 ?
					1 : 0;
		} else if (speed > 0) {
			if ((speed > 4.5) ) 
			{ // we are fast: brake
				s = 0;
			} else if (speed > 6.5 && distance > 40) {
				s = 1;
			} else { // we aren't fast: accelerate
				if (Math.abs(heading) <= 2*theta) {
					s = 2;
				} else if (Math.abs(heading) >= Math.PI/2.0 - 0.4 && distance <= 40) {
					s = 0;
				} else {
					s = speed > 2.5 ? 0 : 2;
				}
			}
		} else if (speed <= 0) {
			if ((speed < -6.5) && distance > 40) 
			{ // we are fast: brake
				s = 1;
			} else { // we aren't fast: accelerate
				if (Math.PI - Math.abs(heading) <= 2*theta) {
					s = 0;
				} else if (Math.PI - Math.abs(heading) > Math.PI/2.0 + 0.4 && distance <= 40) {
					s = 2;
				} else {
					s = speed < -2.5 ? 2 : 0;
				}
			}
		}

		// we are in negative, reverse the turn angle.
		if (s == 0)
			heading = correctAngle(Math.PI-heading);

		// n and m scale theta into the outer corners of SmallLeft and SmallRight.
		double n = 5;
		double m = 3;
		// Expand sight
		if (angle > Math.PI/8 && nextDist > 83 && s > 0) theta *= 2;
		// Narrow the zone when driving backwards
		if (s == 0) theta /= 2.0;

		// The trapezoids are rebuilt on every call because theta depends on distance. Every corner
		// is clamped to plus or minus maxAngle. At 100 units, theta is about 0.099 and
		// StraightAhead is -0.197, -0.099, 0.099, 0.197. SmallLeft and SmallRight span theta to
		// 5*theta on each side.
		heading_angle.getMembershipFunction("StraightAhead").setParameter(0, correct(-2.0*theta, maxAngle));
		heading_angle.getMembershipFunction("StraightAhead").setParameter(1, correct(-theta, maxAngle));
		heading_angle.getMembershipFunction("StraightAhead").setParameter(2, correct(+theta, maxAngle));
		heading_angle.getMembershipFunction("StraightAhead").setParameter(3, correct(+2.0*theta, maxAngle));

		heading_angle.getMembershipFunction("SmallLeft").setParameter(0, correct(-n*theta, maxAngle));
		heading_angle.getMembershipFunction("SmallLeft").setParameter(1, correct(-m*theta, maxAngle));
		heading_angle.getMembershipFunction("SmallLeft").setParameter(2, correct(-2.0*theta, maxAngle));
		heading_angle.getMembershipFunction("SmallLeft").setParameter(3, correct(-theta, maxAngle));

		heading_angle.getMembershipFunction("SmallRight").setParameter(0, correct(theta, maxAngle));
		heading_angle.getMembershipFunction("SmallRight").setParameter(1, correct(2.0*theta, maxAngle));
		heading_angle.getMembershipFunction("SmallRight").setParameter(2, correct(m*theta, maxAngle));
		heading_angle.getMembershipFunction("SmallRight").setParameter(3, correct(n*theta, maxAngle));

		// trying to limit rapid flagging
		heading_angle.getMembershipFunction("LeftDir").setParameter(2, correct(n*theta, maxAngle));
		heading_angle.getMembershipFunction("RightDir").setParameter(1, correct(n*theta, maxAngle));
		// When s is 0 the heading was flipped by PI above, because the rear then leads.
		heading_angle.setValue(heading);
		this.distance.setValue(distance);
		next_angle.setValue(next);

		// Evaluate rules
		fuzzyRuleSet.evaluate();
		// Get dynamic steering
		double fSteer = steer.getLatestDefuzzifiedValue();
		// Steering command
		int cmd = (fSteer < 0) ? 2 : (fSteer > 0) ?
				0 : 1;
		// Commands are encoded as 3*speed+steer. Speed is 0 reverse, 1 neutral, 2 forward. Steer
		// is 0 when fSteer is positive, 1 at zero, 2 when negative. So 7 is forward straight, 1 is
		// reverse straight and 4 is neutral straight.
		return cmd+3*s;
	}

	// Optimization cache of paths
	Vector2d oldWp = null;
	IntArrayList stps = null;
	IntArrayList nexts = null;

	/**
	 * Check if need new paths
	 */
	public boolean changeWp(Vector2d wp) {
		// Only exact coordinate equality keeps the cached plan.
		if(oldWp != null && oldWp.x == wp.x && oldWp.y == wp.y)
			return false;
		return true;
	}

	/**
	 * Return an action to reinsert
	 * 
	 * @param car current position
	 * @param wp next point
	 * 
	 * @return action to reinsert
	 */
	public int underDog(Vehicle car, Vector2d wp) {
		double distance = getDistance(car, wp);
		// Basically on the way bring us to the target point
		if (distance > 20*3) return gotoTarget(car, wp, wp);

		double theta = Math.abs(correct(Math.atan(20.0/distance) /2.0, maxAngle));
		// Is the target on the way?
		double heading = getHeadingAngle(car, wp); // returns val in -Pi:Pi
		int steering = heading < 0 ? 0 : 
			(heading <= 2.0*theta ?	1 :
				2);
		// Which speed do we want near the target?
		double limit = 7.0;
		// diagonal is about 565.7, so the limits switch at about 113, 57 and 23 units.
		if (distance < 0.2*diagonal) limit = 3.0;
		if (distance < 0.1*diagonal) limit = 1.0;
		if (distance < 0.04*diagonal) limit = 0;

		double speed = getSpeed(car);
		// Moving forward, the result is 0 above twice the limit, 1 above the limit, and 2
		// otherwise. Moving backward is the mirror of this.
		int driving = speed >= 0 ? (speed > 2.0*limit ? 0 :
			(speed > limit ? 1 : 2)) : (speed < 2.0*-limit ?
					2 : (speed < -limit ? 1 : 0));
		return driving*3+steering;
	}

	/*
	 * how many turns does it need to reach the target?
	 */
	public int expect(Vehicle car, Vector2d wp, Vector2d nwp, int num) {
		if(car == null) return 10000;
		Vehicle tmp = car.copy();
		for(int i=0;i<num;i++) {
			tmp.update(gotoTg(tmp, wp, nwp));
			if(tmp.getPosition().dist(wp) <= 20.0) {
				return i;
			}
		}
		return 1000;
	}

	/**
	 * Drive towards target
	 * Not fuzzy, just drive like wild
	 */
	public int gotoTg(Vehicle car, Vector2d wp, Vector2d nwp)
	{
		double distance = car.getPosition().dist(wp);
		if (distance < 50) return gotoTarget(car, wp, nwp);
		double theta = Math.atan(20.0/distance);
		double orientation = car.getOrientation();
		double speed = getSpeedToNextWaypoint(car.getVelocity(), car.getOrientation());
		double heading = getAngleToWaypoint(car.getPosition(), orientation, wp);
		// ACCL
		double u = speed;
		if (Math.abs(heading) < theta/2.0) {
			// compute acceleration needed to reach 0 at target
			// if so brake
			double r = distance*distance-400;
			r = (r <= 0) ? 0 : Math.sqrt(r);
			// t is the last accelerated time step
			int t = (int)((-u + Math.sqrt(u*u+0.8*r))/0.4) + 1;
			double a = 2.0*(r-u*t)/t/t;
			if (a > 0 && (a/0.4) <= t) {
				return 7;
			} else if (a == 0) {
				return 4; // bit of cheat here, in case of a cascade we should brake
			} else {
				return 1;
			}
		} else if (heading > 0) {
			return heading > Math.PI/2.0 ? 0 : 6;
		} else if (heading < 0) {
			return heading < -Math.PI/2.0 ? 2 : 8;
		}
		return 1;
	}

	int loopCount = 0;

	public int control(SensorModel inputs)
	{
		// find out current and opponent
		Vehicle cur = inputs.getSimulation().getFirstVehicle();
		Vehicle other = inputs.getSimulation().getSecondVehicle();
		Vector2d wp = inputs.getNextWaypointPosition(); 
		Vector2d nwp = inputs.getNextNextWaypointPosition();

		// we are the second vehicle: swap
		if (cur.getPosition().dist(inputs.getPosition()) != 0) {
			other = inputs.getSimulation().getFirstVehicle();
			cur = inputs.getSimulation().getSecondVehicle();  
		}

		// expect counts from 0, so +1 gives steps to arrival. 1000 or 10000 means no arrival was
		// found.
		int otherE = expect(other, wp, nwp, maxSteps)+1;
		
		// Follow path till reinsert possible and turn is cheaper
		if(stps != null && otherE <= minFound) {
			Turning t = flatOut(cur, wp, nwp, otherE);
			if (t == null) {
				stps = null;
				return gotoTarget(cur, nwp, nwp);
			}
			stps = t.getCommands();
		}
		
		// Follow path
		if(stps != null && stps.size() > 0 && !changeWp(wp) && !cur.justCollided()) {
			// The cached plan is replayed one command at a time while wp is unchanged and the car
			// has not collided.
			return stps.removeInt(0);
		}

		int curE = expect(cur, wp, nwp, maxSteps);
		double d = getDistance(cur, wp);	
		// The opponent gets there first: head for the next waypoint
		if (curE > otherE && d > 40.0 && loopCount < 200) {
			loopCount++;
			return underDog(cur, nwp);
		}

		
		double theta = Math.abs(correct(Math.atan(20.0/d) /2.0, maxAngle));
		// Far from the waypoint: go direct
		if ( d > minDistanceToDrift) {
			return gotoTarget(cur, wp, nwp);
		}

		// Keep path if needed
		if(stps == null || changeWp(wp) || cur.justCollided() || stps.isEmpty()) {
			// evaluate till next point
			oldWp = wp;
			loopCount = 0;
			Turning t = evaluate(cur, wp, nwp, otherE);
			if (t == null || t.getNoOfSteps() == 0) {
				// 4 is neutral and straight.
				return 4;
			}
			stps = t.getCommands();
		}
		// Follow path
		return stps.removeInt(0);
	}

	public void reset()
	{
	}

}
