/*
 * Plans car manoeuvres by simulating command sequences on copies of a Vehicle until the car comes
 * within 20 units of a waypoint, recording every step. A Turning instance holds one plan: the
 * final simulated car, the waypoint, a step budget, and three parallel lists where entry k holds
 * the distance to the waypoint, a car snapshot and the command issued at step k. The turn methods
 * steer with one fixed or heading-chosen command, and forwardOnly and backwardOnly append a Path
 * plan after such a turn. combine splices plans at a step index, and tryAll, mustHit and the
 * adjust methods branch from a plan's snapshots looking for a shorter plan that still reaches the
 * waypoint.
 */
package drifter;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import simplerace.Constants;
import simplerace.Utils;
import simplerace.Vector2d;
import simplerace.Vehicle;

public class Turning implements Constants{
	Vehicle car; 
	Vector2d wp;
	/**
	 * maxSteps is the budget passed to the builders and defaults to 1000; noOfSteps is set by each
	 * builder to the commands it issued, and combine sets it to the spliced command count.
	 */
	int maxSteps=1000, noOfSteps;
	/**
	 * dist, steps and commands are filled in lockstep, one entry per simulated command, so index k
	 * in each describes the same step; combine relies on this when it cuts all three at one index.
	 */
	DoubleArrayList dist = new DoubleArrayList();
	ObjectArrayList<Vehicle> steps = new ObjectArrayList<Vehicle>();
	IntArrayList commands = new IntArrayList();
	
	/**
	 * Forward-speed threshold: below it (at or below it in turnForwardOnly) commands 3 and 5 are
	 * replaced by 6 and 8.
	 */
	final static double minSpeedToHardTurn = 2.5;

	public Turning(){
		
	}
	
	/**
	 * Projects velocity onto the heading, giving a signed forward speed that is negative when the
	 * car moves against its orientation. Example: velocity (3,4) with orientation 0 gives atan2 =
	 * 0.927, cos = 0.6, times magnitude 5 = 3.
	 */
	public static double getSpeedToNextWaypoint(Vector2d velocity, double orientation)
	{
		double velocityMagnitude = velocity.mag();
		double directionOfMovement = Math.atan2(velocity.y, velocity.x);
	    double directionDifference = directionOfMovement - orientation;


	    double speedToNextWaypoint = Math.cos(directionDifference) * velocityMagnitude;

	    return speedToNextWaypoint;
	}
	
	public Turning(Vehicle car, Vector2d wp, int maxSteps) {
		super();
		this.car = car;
		this.wp = wp;
		this.maxSteps = maxSteps;
	}
	
	public Turning(Vehicle car, Vector2d wp) {
		super();
		this.car = car;
		this.wp = wp;
	}

	public Vehicle getCar() {
		return car;
	}

	public void setCar(Vehicle car) {
		this.car = car;
	}

	public Vector2d getWp() {
		return wp;
	}

	public void setWp(Vector2d wp) {
		this.wp = wp;
	}

	public int getMaxSteps() {
		return maxSteps;
	}

	public void setMaxSteps(int maxSteps) {
		this.maxSteps = maxSteps;
	}

	public int getNoOfSteps() {
		return noOfSteps;
	}

	public void setNoOfSteps(int noOfSteps) {
		this.noOfSteps = noOfSteps;
	}

	public DoubleArrayList getDist() {
		return dist;
	}

	public void setDist(DoubleArrayList dist) {
		this.dist = dist;
	}

	public ObjectArrayList<Vehicle> getSteps() {
		return steps;
	}

	public void setSteps(ObjectArrayList<Vehicle> steps) {
		this.steps = steps;
	}

	public IntArrayList getCommands() {
		return commands;
	}

	public void setCommands(IntArrayList commands) {
		this.commands = commands;
	}

	/**
     * @return the shortest angle between heading and the waypoint
     * in radians.
     */
	public static double getAngleToWaypoint(Vector2d pos, double orientation, Vector2d wp) {
        double xDiff = wp.x - pos.x;
        double yDiff = wp.y - pos.y;

        double angle = Math.atan2(yDiff, xDiff);
        // Subtracting the bearing from the orientation makes the result positive when the bearing
        // is smaller; a car at the origin facing 0 with the waypoint at (0,10) has bearing PI/2
        // and gets -PI/2.
        angle = orientation - angle; 

        return Utils.correctAngle(angle);
    }
	
	/**
     * @param   angle   
     * @return          equivalent angle in interval <code>[-Pi, +Pi]</code>
     */
	public static double correctAngle(double angle) {
		// Shifts by whole turns until the value lies in range, one loop pass per excess turn; e.g.
		// 4 becomes 4 - 2PI = -2.283.
		while (angle < -Math.PI) {
			angle += 2 * Math.PI;
		}
		while (angle > Math.PI) {
			angle -= 2 * Math.PI;
		}
		return angle;
    }
	
	
	/*
	 *   Turn car to an appropriate heading angle to waypoint
	 */
	public static Turning turn (Vehicle car, Vector2d wp, Vector2d nwp, int cmd, int maxSteps) {
		// Works on a copy so the caller's car keeps its state; the copy becomes the returned
		// plan's final car.
		Vehicle tmp = car.copy();
		Vector2d v = tmp.getVelocity();

		double orientation = tmp.getOrientation();
		double distance = car.getPosition().dist(wp); 

		// Tolerance is half the angle a 20-unit radius subtends at the current distance, so it
		// widens as the car nears; at distance 40 it is atan(0.5)/2 = 0.232 rad.
		double theta = Math.atan(20.0/distance)/2;				
		// By default the heading is measured from the car's rear, PI minus the angle to the
		// waypoint; only commands 8, 6, 3 and 5 measure it from the front.
		double heading = correctAngle(Math.PI-getAngleToWaypoint(tmp.getPosition(), orientation, wp));
		if (cmd==8||cmd==6||cmd==3||cmd==5)
			heading = correctAngle(getAngleToWaypoint(tmp.getPosition(), orientation, wp));
		
		
		Turning t = new Turning(tmp, wp, maxSteps);
		ObjectArrayList<Vehicle> steps = t.getSteps();
		DoubleArrayList dist = t.getDist();
		IntArrayList cmds = t.getCommands();
        
        // Speed is taken once here and not recomputed inside the loop, so the low-speed
        // substitution below depends only on the starting speed.
        double speed = getSpeedToNextWaypoint(v, orientation);
		
		int i = 0;
		// Stops when the heading is within tolerance, the car is within 20 units, or maxSteps
		// commands have been issued.
		while (Math.abs(heading) > theta && distance > 20 && i<maxSteps){
			// cm is reset to the requested command every step, so a substitution made at low speed
			// does not carry over.
			int cm = cmd;  
			
			if(Math.abs(speed)<minSpeedToHardTurn){
				if (cm==3)
					cm = 6;
				if (cm==5)
					cm = 8;
			}
			
			// The command is recorded before the update and the distance and snapshot after it,
			// which keeps the three lists aligned.
			cmds.add(cm);
			
			tmp.update(cm);
			i++;
			
			v = tmp.getVelocity();			
			orientation = tmp.getOrientation();		
			distance = tmp.getPosition().dist(wp); 
			
			theta = Math.atan(20.0/distance)/2; // the larger theta -- the larger angle uses
			
			heading = correctAngle( Math.PI-getAngleToWaypoint(tmp.getPosition(), orientation, wp));		
			if (cm==8||cm==6||cm==3||cm==5)
				heading = getAngleToWaypoint(tmp.getPosition(), orientation, wp);
			
			dist.add(distance);
			// A copy is stored because tmp keeps changing; adding tmp itself would make every
			// entry the same object holding the final state.
			steps.add(tmp.copy());
		}
						
		t.setNoOfSteps(i);
		
		return t;
	}
	
	
	public static Turning mustHit (Vehicle car, Vector2d wp, Vector2d nwp, double expectedSpeed, int maxSteps){
		if (car==null)
			return null;
		
		// First attempt: steer forward toward wp, then follow a Path plan.
		Turning tmp = forwardOnly(car, wp, nwp, expectedSpeed, maxSteps, false);
					
		if (tmp!=null && tmp.getNoOfSteps()<=maxSteps){
			// A zero-step result, or one ending within 20 units, is accepted as it is; otherwise
			// tryAll, given wp as both targets, searches its snapshots for a branch that ends at
			// wp.
			if (tmp.getNoOfSteps()==0||tmp.getCar().getPosition().dist(wp)<=20)
				return tmp;
			else
				return tryAll(tmp, wp, wp, expectedSpeed, maxSteps);			
		}
			
		double orientation = car.getOrientation();
		double heading = correctAngle(getAngleToWaypoint(car.getPosition(), orientation, wp));
		
		// Fallback when forwardOnly returned null or went over budget: repeat command 5 or 3,
		// chosen by the sign of the heading, 30 times (runWithAdjust swaps them at low speed),
		// then let tryAll search that trajectory.
		int cmd = heading>0?5:3;
		IntArrayList cmds = new IntArrayList();
		for (int i=0; i<30; i++)
			cmds.add(cmd);
		
		Turning t = runWithAdjust(car, wp, cmds, maxSteps);	
				
		return tryAll(t, wp, nwp, expectedSpeed, maxSteps);
	}
	
	/**
	 * Keeps steps 0..cut of first, cut+1 entries, and replays the Path's commands from the
	 * snapshot at cut, so the second part is re-simulated rather than copied. Example: first has 5
	 * steps and cut is 3, so four entries are kept and the replay starts from the fourth snapshot.
	 * Returns null for a cut outside the recorded steps.
	 */
	public static Turning combine(Turning first, int cut, Path snd, Vector2d wp){
		if (cut<0||cut>=first.getNoOfSteps())
			return null;
		
		DoubleArrayList dist = first.getDist();
		ObjectArrayList<Vehicle> steps = first.getSteps();
		IntArrayList cmds = first.getCommands();
		
		DoubleArrayList d = new DoubleArrayList();
		d.addAll(dist.subList(0, cut+1));
		
		ObjectArrayList<Vehicle> s = new ObjectArrayList<Vehicle>();
		s.addAll(steps.subList(0, cut+1));
		
		IntArrayList c = new IntArrayList();
		c.addAll(cmds.subList(0, cut+1));
								
		// run stops early once the car is within 20 units or after snd.maxSteps+1 commands, so the
		// appended part can be shorter than the Path.
		Turning t=run(s.get(s.size()-1), wp, snd.commands, snd.maxSteps);	
		if (t!=null){
			s.addAll(t.getSteps());
			d.addAll(t.getDist());
			c.addAll(t.getCommands());
		}
							
		Turning rs = new Turning(t.getCar(), wp, first.maxSteps);
		rs.setCommands(c);
		rs.setDist(d);
		// noOfSteps becomes the spliced command count, which can exceed first.maxSteps.
		rs.setNoOfSteps(c.size());
		rs.setSteps(s);
		
		return rs;
	}

	
	/**
	 * Unlike the Path overload, snd's recorded lists are appended as they are, so snd must have
	 * been simulated from first's snapshot at cut for the result to be continuous; the last
	 * appended snapshot becomes the final car, or the snapshot at cut if snd is empty.
	 */
	public static Turning combine(Turning first, int cut, Turning snd, Vector2d wp){
		if (cut<0||cut>=first.getNoOfSteps())
			return null;
		
		DoubleArrayList dist = first.getDist();
		ObjectArrayList<Vehicle> steps = first.getSteps();
		IntArrayList cmds = first.getCommands();
		
		DoubleArrayList d = new DoubleArrayList();
		d.addAll(dist.subList(0, cut+1));
		
		ObjectArrayList<Vehicle> s = new ObjectArrayList<Vehicle>();
		s.addAll(steps.subList(0, cut+1));
		
		IntArrayList c = new IntArrayList();
		c.addAll(cmds.subList(0, cut+1));
		
		d.addAll(snd.getDist());
		s.addAll(snd.getSteps());
		c.addAll(snd.getCommands());
		
		Turning rs = new Turning(s.get(s.size()-1), wp, first.maxSteps);
		rs.setCommands(c);
		rs.setDist(d);
		rs.setNoOfSteps(c.size());
		rs.setSteps(s);
		
		return rs;
	}

	/**
	 * Decides whether turnForwardOnly keeps steering. Within 77 units, or when both headings match
	 * (as when wp equals nwp), both inner branches agree and the answer is whether |heading|
	 * exceeds theta/2. Farther out it keeps steering if the headings differ in sign or one is
	 * zero, if |heading| is at least |nextHeading|, or if |heading| exceeds theta. Example:
	 * distance 100, heading 0.1, nextHeading 0.3 and theta 0.197 fail all three, so steering
	 * stops.
	 */
	public static boolean checkCondition(double heading, double nextHeading, double theta, double distance, double speed){
		if (distance<77 || nextHeading==heading)				
			if (nextHeading!=heading)
				if (Math.abs(heading)>theta/2)
					return true;
				else
					return false;
			else
				if (Math.abs(heading)>theta/2)
					return true;
				else
					return false;
		else
			if ( (heading*nextHeading)<=0 			//the car goes over the target waypoint
			     || Math.abs(heading) >=Math.abs(nextHeading)  //the car goes to the opposite way
				 || Math.abs(heading) > theta)       //the car does not go the same direction as heading
				return true;		
			else
				return false;
	}
	
	
	/*
	 *   Turn car to an appropriate heading angle to waypoint
	 */
	public static Turning turnForwardOnly (Vehicle car, Vector2d wp, Vector2d nwp, int maxSteps, boolean strict) {
		if (car==null)
			return null;
		
		Vehicle tmp = car.copy();
		Vector2d v = tmp.getVelocity();

		double orientation = tmp.getOrientation();
		double distance = tmp.getPosition().dist(wp);		
		
		// Tolerance is the full angle a 20-unit radius subtends, halved when strict: at distance
		// 40 it is 0.464 rad, or 0.232 strict.
		double theta = Math.abs(Math.atan(20.0/distance));
		if (strict)
			theta = theta/2;
		
		
		double heading = correctAngle(getAngleToWaypoint(tmp.getPosition(), orientation, wp));
		// The heading to the following waypoint is used only by checkCondition.
		double nextHeading = getAngleToWaypoint(tmp.getPosition(), orientation, nwp);
		
		double velocityMagnitude = v.mag();
		double directionOfMovement = Math.atan2(v.y, v.x);
	    double directionDifference = directionOfMovement - orientation;

	    double speed = Math.cos(directionDifference) * velocityMagnitude;
	    
		Turning t = new Turning(tmp, wp, maxSteps);
		
		ObjectArrayList<Vehicle> steps = t.getSteps();
		DoubleArrayList dist = t.getDist();
		IntArrayList cmds = t.getCommands();
		
		int i = 0;
		int cmd = 0;
		while (checkCondition(heading, nextHeading, theta, distance, speed) && distance > 20 && i<maxSteps){
			
			// Chooses the command by heading range: PI/2 or more gives 3, (0, PI/2) gives 6,
			// exactly 0 gives 7, [-PI/2, 0) gives 8, and below -PI/2 gives 5.
			cmd = heading>=Math.PI/2?3:(heading>0?6:(heading==0?7:(heading>=-Math.PI/2?8:5)));
			
			// Unlike turn, the speed tested here is recomputed after every step.
			if(Math.abs(speed)<=minSpeedToHardTurn){
				if (cmd==3)
					cmd = 6;
				if (cmd == 5)
					cmd = 8;								
			}
			
			cmds.add(cmd);			
			tmp.update(cmd);
			
			i++;
			
			v = tmp.getVelocity();			
			orientation = tmp.getOrientation();				
			distance = tmp.getPosition().dist(wp); 
			
			theta = Math.abs(Math.atan(20.0/distance)); // the larger theta -- the larger angle uses
			if (strict)
				theta = theta/2;
			
			
			heading = correctAngle(getAngleToWaypoint(tmp.getPosition(), orientation, wp));
			nextHeading = getAngleToWaypoint(tmp.getPosition(), orientation, nwp);
			
			velocityMagnitude = v.mag();
			directionOfMovement = Math.atan2(v.y, v.x);
		    directionDifference = directionOfMovement - orientation;

		    speed = Math.cos(directionDifference) * velocityMagnitude;
			
			dist.add(distance);
			steps.add(tmp.copy());
		}
						
		t.setNoOfSteps(i);
		
		return t;
	}
	
	/*
	 *   Turn car to an appropriate heading angle to waypoint
	 */
	public static Turning turnBackwardOnly (Vehicle car, Vector2d wp, int maxSteps, boolean strict) {
		Vehicle tmp = car.copy();
		Vector2d v = tmp.getVelocity();

		double orientation = tmp.getOrientation();
		double distance = tmp.getPosition().dist(wp); 
		
		// Tolerance is half the subtended angle, and a fifth of that when strict; at distance 40
		// that is 0.232 rad, or 0.046 strict.
		double theta = Math.atan(20.0/distance)/2;				
		if (strict)
			theta = theta/5;
		
		// Heading is measured from the rear, PI minus the angle to the waypoint, and only commands
		// 0 and 2 are issued, picked by its sign.
		double heading = correctAngle(Math.PI-getAngleToWaypoint(tmp.getPosition(), orientation, wp));
		
		
		Turning t = new Turning(tmp, wp, maxSteps);
		ObjectArrayList<Vehicle> steps = t.getSteps();
		DoubleArrayList dist = t.getDist();
		IntArrayList cmds = t.getCommands();
		
		int i = 0;
		int cmd = 0;
		while (Math.abs(heading) > theta && i<maxSteps && distance > 20){
			
			cmd = heading>0?0:2;
			
			cmds.add(cmd);			
			
			tmp.update(cmd);
			
			i++;
			
			v = tmp.getVelocity();			
			orientation = tmp.getOrientation();		
			distance = tmp.getPosition().dist(wp); 
			
			theta = Math.atan(20.0/distance)/2; // the larger theta -- the larger angle uses
			if (strict)
				theta = theta/5;
			
			heading = correctAngle(Math.PI-getAngleToWaypoint(tmp.getPosition(), orientation, wp));			
			
			dist.add(distance);
			steps.add(tmp.copy());
		}
									
		t.setNoOfSteps(i);
		
		return t;
	}
	
	
	/**
	 * Replays a fixed command list on a copy with no substitutions. It stops once within 20 units,
	 * when commands run out, or after maxSteps+1 commands because the bound is inclusive; ten
	 * commands with maxSteps 3 replay at most four. A car that starts within 20 units replays
	 * nothing.
	 */
	public static Turning run (Vehicle car, Vector2d wp, IntArrayList cmds, int maxSteps){
		Vehicle tmp = car.copy();
		Turning path = new Turning(tmp, wp, maxSteps);
		ObjectArrayList<Vehicle> steps = path.getSteps();
		DoubleArrayList distance = path.getDist();
		IntArrayList commds = path.getCommands();
		
		double dist = tmp.getPosition().dist(wp);
		int t;
		for (t=0; dist>20 && t < cmds.size() && t <= maxSteps; t++){
			int cmd = cmds.getInt(t);
			tmp.update(cmd);
			commds.add(cmd);
			steps.add(tmp.copy());
			dist = tmp.getPosition().dist(wp);
			distance.add(dist);
		}
		
		// t counts the commands actually replayed, which matches the sizes of the three lists.
		path.setNoOfSteps(t);
		path.setMaxSteps(maxSteps);
				
		return path;
	}
	
	/**
	 * Same replay as run, but swaps 3 for 6 and 5 for 8 while forward speed is below the
	 * threshold; the speed comes from the original car first and from the copy after each step.
	 */
	public static Turning runWithAdjust (Vehicle car, Vector2d wp, IntArrayList cmds, int maxSteps){
		Vehicle tmp = car.copy();
		Turning path = new Turning(tmp, wp, maxSteps);
		ObjectArrayList<Vehicle> steps = path.getSteps();
		DoubleArrayList distance = path.getDist();
		IntArrayList commds = path.getCommands();
		
		double dist = tmp.getPosition().dist(wp);
		double speed = getSpeed(car);
		int t;
		for (t=0; dist>20 && t < cmds.size() && t <= maxSteps; t++){
			int cmd = cmds.getInt(t);
						
			if(Math.abs(speed)<minSpeedToHardTurn){
				if (cmd==3)
					cmd=6;
				if (cmd==5)
					cmd=8;
			}
			
			tmp.update(cmd);
			commds.add(cmd);
			steps.add(tmp.copy());
			dist = tmp.getPosition().dist(wp);
			distance.add(dist);
			speed = getSpeed(tmp);
		}
		
		path.setNoOfSteps(t);
		path.setMaxSteps(maxSteps);
				
		return path;
	}
	
	/**
	 * Returns original unchanged if any of its snapshots already comes within 20 units of wp;
	 * otherwise it branches from each snapshot and keeps the branch with the fewest total steps,
	 * or returns null if none qualifies. A branch from snapshot i costs i+1 kept steps plus its
	 * own, since combine keeps entries 0..i.
	 */
	public static Turning tryAll(Turning original, Vector2d wp, Vector2d nwp, double expectedSpeed, int maxSteps){
		if (original == null)
			return null;
						
		ObjectArrayList<Vehicle> steps = original.getSteps();
		
		if (isHitTarget(steps, wp)!=null){
			return original;
		}
		
		Turning t = null;
		int min = 10000;
		Turning rs = null;
			
		// With a distinct next waypoint, branches head for nwp and qualify if any of their
		// snapshots passes within 20 units of wp.
		if (!isTheSame(wp, nwp)){
		 	int len = steps.size();
			for (int i=0; i<len; i++){
				Vehicle step = steps.get(i);
				
				// Each branch gets a fixed budget of 500 steps whatever maxSteps is.
				t = forwardOnly(step, nwp, nwp, expectedSpeed, 500, false);
				if (t!=null){
					Vehicle v = isHitTarget(t.getSteps(), wp);
					// The forward branch must also pass wp no faster than expectedSpeed, measured
					// at its first snapshot within range.
					if (t!=null && v!=null && min>t.getNoOfSteps()+i+1 && (getSpeed(v)<=expectedSpeed) ){
						min = t.getNoOfSteps()+i+1;
						rs = combine(original, i, t, wp); //updating the minimum
					}
					
					// The backward branch is tried only when the forward one was built, and has no
					// speed limit.
					t = backwardOnly(step, nwp, nwp, expectedSpeed, 500, false);
					if (t!=null && isHitTarget(t.getSteps(), wp)!=null && min>t.getNoOfSteps()+i+1){
						min = t.getNoOfSteps()+i+1;
						rs = combine(original, i, t, wp); //updating the minimum
					}
					
				}				
			}
			return rs;
		}
		else{
			int len = steps.size();
			// Same waypoint: snapshots are walked from the last back, so branches that keep more
			// of the original are tried first; a branch qualifies only if its final car ends
			// within 20 units of wp.
			for (int i=len-1; i>=0; i--){
				Vehicle step = steps.get(i);
				// The forward budget shrinks by the i+1 kept steps, and the branch must end with
				// |speed| at most expectedSpeed + 2.
				t = forwardOnly(step, wp, nwp, expectedSpeed, maxSteps-i-1, false);
				if (t!=null){
					double speed = getSpeed(t.getCar());
					
					if (t != null && getDistance2Wp(t.getCar(), wp)<=20 && min>t.getNoOfSteps()+i+1 && Math.abs(speed)<=expectedSpeed+2){
						min = t.getNoOfSteps()+i+1;
						rs = combine(original, i, t, wp); //updating the minimum						
					}
					
					// The backward branch gets the full maxSteps budget and no speed limit.
					t = backwardOnly(step, wp, nwp, expectedSpeed, maxSteps, false);
					if (t != null && getDistance2Wp(t.getCar(), wp)<=20 && min>t.getNoOfSteps()+i+1){
						min = t.getNoOfSteps()+i+1;
						rs = combine(original, i, t, wp); //updating the minimum						
					}
				}				
			}
			return rs;
		}
	}
	
	/**
	 * With a distinct next waypoint it tries branches toward nwp, then toward wp alone, each with
	 * a 1000-step budget and accepted only under 1000 steps. Otherwise the given plan is kept if
	 * it ends within 15 units, else mustHit rebuilds from car; maxSteps reaches only that last
	 * call.
	 */
	public static Turning adjustForward(Vehicle car, Vector2d wp, Vector2d nwp, Turning t, double expectedSpeed, int maxSteps){
		if (t==null)
			return null;
		
		Turning rs = null;
		if (!isTheSame(wp, nwp)){
			rs = tryAll(t, wp, nwp, expectedSpeed, 1000);	
			if (rs!=null && rs.getNoOfSteps()<1000)
				return rs;
			
			rs = tryAll(t, wp, wp, expectedSpeed, 1000);
			if (rs!=null && rs.getNoOfSteps()<1000)
				return rs;
			
		}	
		
		if (getDistance2Wp(t.getCar(), wp)<=15)
			return t;
		
		return mustHit(car, wp, wp, expectedSpeed, maxSteps);
	}
	
	
	/*
	 * Use forward only method to reach the wayoint
	 */
	public static Turning forwardOnly(Vehicle car, Vector2d wp, Vector2d nwp, double expectedSpeed, int maxSteps, boolean strict){
		if (car==null)
			return null;
		
		// Steer first; if that already brings the car within 20 units, the turn alone is the plan.
		Turning t = turnForwardOnly(car, wp, nwp, maxSteps, strict);
		if (t==null)
			return null;
				
		Vehicle tmp = t.getCar();	
		double distance = tmp.getPosition().dist(wp); 		
		if (distance<=20)
			return t;
		
		
		Vector2d vel = tmp.getVelocity();
		double orientation = tmp.getOrientation();
		
		double speed = getSpeedToNextWaypoint(vel, orientation);
			
		// Path.run receives the signed forward speed and the distance left after the turn and
		// supplies the remaining commands; a null Path makes the whole attempt fail.
		Path path = Path.run(speed, distance, expectedSpeed, maxSteps);
				
		if (path==null)
			return null;
		
		//path exists, combine Turning and the path.
		if (t.getNoOfSteps()==0)
			return run(car, wp, path.getCommands(), maxSteps);
		
		// With no turn steps there is no snapshot to cut at, so the Path commands are replayed
		// from the original car. Cutting at noOfSteps-1 keeps every turn step, entries 0..n-1, and
		// the Path is replayed from the final turn snapshot.
		return combine(t, t.getNoOfSteps()-1, path, wp); //one step back
				
	}
	
	/*
	 * Use backward only method to reach the wayoint
	 */
	public static Turning backwardOnly(Vehicle car, Vector2d wp, Vector2d nwp, double expectedSpeed, int maxSteps, boolean strict){
		// Mirror of forwardOnly using turnBackwardOnly; the rest of the plan comes from
		// Path.runAllCmd, given the negated distance and the steps left in the budget.
		Turning t = turnBackwardOnly(car, wp, maxSteps, strict);
		if (t==null)
			return null;
		
		Vehicle tmp = t.getCar();	
		double distance = tmp.getPosition().dist(wp); 
				
		if (distance<=20)
			return t;
		
		t.getCommands();
		Vector2d vel = tmp.getVelocity();
		double orientation = tmp.getOrientation();
		double speed = getSpeedToNextWaypoint(vel, orientation);
	
		Path path = Path.runAllCmd(speed, -distance, 1, maxSteps-t.getNoOfSteps());
		
		if (t.getNoOfSteps()==0)
			return run(car, wp, path.getCommands(), maxSteps);
		return combine(t, t.getNoOfSteps()-1, path, wp);
	}
	
	
	/**
	 * Returns the first snapshot within 20 units, so a hit anywhere along a plan counts, not only
	 * at its end; null for an empty list or no hit.
	 */
	public static Vehicle isHitTarget(ObjectArrayList<Vehicle> steps, Vector2d wp){
		for (Vehicle step:steps)
			if (step.getPosition().dist(wp)<=20)
				return step;
		return null;
	}
		
	/**
	 * Exact coordinate equality; tryAll and adjustBackward use it to choose between aiming
	 * branches at nwp and aiming them at wp.
	 */
	public static boolean isTheSame(Vector2d v1, Vector2d v2){
		if (v1.x==v2.x && v1.y==v2.y)
			return true;
		return false;
	}
	
	//adjust for better waypoint, must hit by backward 
	public static IntArrayList adjustBackward (Vehicle car, Vector2d wp, Vector2d nwp, IntArrayList cmds, double expectedSpeed, int maxSteps){
		// Returns cmds unchanged when the replay produced no steps, which covers an empty list or
		// a car already within 20 units; this also guarantees cmds.getInt(0) below has an element.
		Turning t = run (car, wp, cmds, maxSteps);		
		ObjectArrayList<Vehicle> steps = t.getSteps();
		if (steps.size()==0)
			return cmds;
		
		Vehicle tmp = steps.get(steps.size()-1);
	
		// hit records whether the replay ends within 20 units and is used only as a fallback.
		boolean hit = (tmp.getPosition().dist(wp)<=20);
			
		int min = 10000;
		int count = 0; 	
		int len = cmds.size();
		
		IntArrayList minCmds = null;
		
		
		if (!isTheSame(wp, nwp)){
			// For a distinct next waypoint, each snapshot, count steps in, gets strict forward and
			// backward branches toward nwp and better keeps the shorter; the candidate is the
			// first count commands plus the branch's, accepted if the branch passes within 20
			// units of wp and beats the best total so far.
			for (Vehicle step:steps){
				//forward
				t = forwardOnly(step, nwp, nwp, expectedSpeed, 1000, true);
				
				//backward
				t = better(t, backwardOnly(step, nwp, nwp, expectedSpeed, 1000, true));
				
				
				IntArrayList rs = new IntArrayList(cmds.subList(0, ++count));
				
				if (t!=null && isHitTarget(t.getSteps(), wp)!=null && min>t.getNoOfSteps()+count){
					min = t.getNoOfSteps()+count;
					rs.addAll(t.getCommands());	
					minCmds = rs;	//save the action
				}				
			}
		}
		
		
		boolean allTurn = true; //whether only turning is required. 
		
		int cmd0 = cmds.getInt(0);
		
		// Otherwise branch backward toward wp itself, and a candidate must be shorter than the
		// original list because min restarts at len. Snapshots whose command is 0 while the first
		// command is 2 are skipped; allTurn stays true only if every snapshot was skipped.
		if (minCmds==null){
			min = len;
			count = 0;
			for (Vehicle step:steps){
				int cmd = cmds.getInt(count);
				if (cmd==0 && cmd0==2){
					count++;
					continue;
				}
				
				allTurn = false;
				
				// The budget subtracts the steps taken before this snapshot.
				t = backwardOnly(step, wp, nwp, expectedSpeed, maxSteps-count, true);				
				IntArrayList rs = new IntArrayList(cmds.subList(0, ++count));
				
				if (t!=null && isHitTarget(t.getSteps(), wp)!=null && min>t.getNoOfSteps()+count){
					min = t.getNoOfSteps()+count;
					rs.addAll(t.getCommands());	
					minCmds = rs;
				}
			}
			
			if (minCmds==null && hit){//return the original commands coz we can come perfectly to the waypoint.
				minCmds = cmds;
				return cmds;
			}
		}
		
		
		// Last resort when nothing was found and some snapshot was not skipped: turn repeats
		// command 3 or 5, chosen by the heading sign, from the original car, and its commands are
		// used only if one of its snapshots hits wp; otherwise null is returned.
		if (minCmds==null && !allTurn){
			min = 1000;
			double heading = Utils.correctAngle(getAngleToWaypoint(car.getPosition(), car.getOrientation(), wp));
			
			cmd0 = heading>0?3:5;
			t = turn(car, wp, nwp, cmd0, maxSteps);
						
			if (t!=null && isHitTarget(t.getSteps(), wp)!=null ){
				minCmds = t.getCommands();
				min = t.getNoOfSteps();
				return minCmds;
			}								
		}
		
		return minCmds;
	}
	
	/**
	 * Prefers the plan with fewer steps; a tie goes to p2, and a null argument loses to a non-null
	 * one.
	 */
	public static Turning better(Turning p1, Turning p2){
		if (p1==null && p2==null)
			return null;
		
		if (p1==null)
			return p2;
		
		if (p2==null)
			return p1;
					
		return (p1.getNoOfSteps()<p2.getNoOfSteps())?p1:p2;
		
	}
	
	public static double getSpeed(Vehicle car){
		return getSpeedToNextWaypoint(car.getVelocity(), car.getOrientation());
	}
	
	public static double getDistance2Wp(Vehicle car, Vector2d wp){
		return car.getPosition().dist(wp);
	}
	/**
	 * Runs command 4 through turn, which must end within 20 units; if it ends below expectedSpeed
	 * it is used. Otherwise command 1 is tried, and if that stays above expectedSpeed it is
	 * returned unless it used the whole budget without arriving. Else the command-1 snapshots are
	 * searched in order for the first from which command 4 arrives within 20 units at no more than
	 * expectedSpeed, and the plans are spliced there.
	 */
	@SuppressWarnings("unused")	
	public static Turning softBrake (Vehicle car, Vector2d wp, Vector2d nwp, double expectedSpeed, int maxSteps ){
		// Command 4 is not among 8, 6, 3 and 5, so turn measures its heading from the rear.
		Turning tmp = turn(car, wp, nwp, 4, maxSteps);
		
		Vehicle c = tmp.getCar();
		
		if (getDistance2Wp(c, wp)>20)
			return null;
		
		
		
		if (getSpeed(c)<expectedSpeed)
			return tmp;
		
		
		Turning rs = turn(car, wp, nwp, 1, maxSteps);
		Vehicle crs = rs.getCar();
		
		if (getSpeed(crs)>expectedSpeed){
			if (rs.getNoOfSteps()==maxSteps && getDistance2Wp(crs, wp)>20)
				return null;
			return rs;
		}
		
		
				
		Turning r=null;
		
		IntArrayList cmds = rs.getCommands();
		ObjectArrayList<Vehicle> steps = rs.getSteps();
		DoubleArrayList dist = rs.getDist();
		
		
		int i = 0;
		int len = rs.getNoOfSteps();
		while (i<len){
			r = turn(steps.get(i), wp, nwp, 4, maxSteps-1-i);	
			Vehicle step = r.getCar();
			if (getDistance2Wp(step, wp)<=20 && getSpeed(step)<=expectedSpeed)
				break;
			i++;
		}
		
		// If no snapshot qualifies, i equals len and combine returns null because the cut is out
		// of range; the same happens when rs has no steps, so a null r never reaches combine's
		// body.
		return combine(rs, i, r, wp);
	}
	
	/**
	 * Runs command 7 through turn and returns it if it ends no faster than expectedSpeed. A car
	 * already above expectedSpeed first tries command 1, taken if it ends within 20 units at
	 * expectedSpeed or more. Otherwise the command-7 snapshots are walked from the last back,
	 * calling softBrake from each, and the first that arrives within 20 units slowly enough is
	 * spliced in.
	 */
	@SuppressWarnings("unused")	
	public static Turning goStraight (Vehicle car, Vector2d wp, Vector2d nwp, double expectedSpeed, int maxSteps){
		Turning rs = turn(car, wp, nwp, 7, maxSteps);
		
		if (rs.noOfSteps>maxSteps)
			return null;
		
		Vehicle c = rs.getCar();
		if (getSpeed(c)<=expectedSpeed)
			return rs;
		
		double speed = getSpeed(car);
		double dist = getDistance2Wp(car, wp);
		
		if (speed>expectedSpeed){
			Turning tmp = turn(car, wp, nwp, 1, maxSteps);
			Vehicle cc = tmp.getCar();
			if (getDistance2Wp(cc, wp)<=20 && getSpeed(cc)>=expectedSpeed){
				return tmp;
			}
		}
		
		int noOfForward = rs.noOfSteps;
		
		Turning val=null;
		
		IntArrayList cmds = rs.getCommands();
		ObjectArrayList<Vehicle> steps = rs.getSteps();
		DoubleArrayList dist1 = rs.getDist();
				
		int i = noOfForward-1;
		while (i>=0){
			val = softBrake(steps.get(i), wp, nwp, expectedSpeed, maxSteps-i-1);
			// A null softBrake result ends the search, and the plain command-7 plan is then
			// returned.
			if (val==null)
				break;
			Vehicle cc = val.getCar();
			if (val!=null && getDistance2Wp(cc, wp)<=20 && getSpeed(cc)<=expectedSpeed) //go to waypoint			
				break;	

			i--;
		}
		
		if (val==null)
			return rs;
				
		// i reaches -1 only when every snapshot was tried without an arrival, and then rs is
		// returned as it is.
		if (i>=0)
			return combine(rs, i, val, wp);	//go to waypoint thru 
		
		return rs;
		
	}
	
	
}
