/*
 * Drives a car in a two-car race simulation by returning one of nine commands, steering index plus
 * three times throttle index. gotoTarget is the core one-step policy: it picks throttle from a
 * speed fuzzy rule set or from hand rules, reshapes the steering membership functions around a
 * random band, and evaluates the steering rule set. path, drift, sensible, flatOut and evaluate
 * roll copies of a vehicle forward with such policies to build Turning plans of commands,
 * distances and snapshots, while expect and gotoTg predict how many steps a car needs to reach a
 * waypoint. control compares both cars' predictions and keeps a queued plan in stps, replanning
 * when the waypoint changes, a collision happens or the queue empties. minFound, set by each drift
 * call, is state shared with later decisions.
 */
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

public class MyFuzzyControllerns implements Constants, Controller {
    
    /**
     * The steering set reads heading_angle, distance and next_angle and yields steer; the speed
     * set reads heading, dist, next and speed and yields expected_speed. These are bound once in
     * the constructor and rewritten on every gotoTarget call, so simulated predictions and live
     * decisions share them.
     */
    FuzzyRuleSet fuzzyRuleSet, speedRuleSet;
    Variable heading_angle, steer, speed, distance, next_angle, heading, next, dist, expected_speed, next_distance;
    
    static final int maxSteps = 150;
    /**
     * 150 is both the distance within which plans or drifts are tried and a step limit for the
     * simulations.
     */
    static final int minDistanceToDrift = 150;
    /**
     * Distance inputs are capped at 3000 and angles clamped to ±3.14159 before they reach the
     * fuzzy sets.
     */
    static final double maxDistance = 3000, maxAngle = 3.14159;
    /**
     * Diagonal of a 400 by 400 square, about 565.7; underDog scales its speed limits from it.
     */
    private double diagonal = Math.sqrt(400*400+400*400);
    
    public MyFuzzyControllerns() {
            // Load fuzzy rule
    		String fileName = "fcl/steering.fcl";
    		FIS fis = FIS.load(fileName, false);

    		// Error while loading?
    		if (fis == null) {
    			System.err.println("Can't load file: '" + fileName + "'");
    			// On a failed load the constructor returns early, leaving the remaining rule sets
    			// and variables null.
    			return;
    		}

    		fuzzyRuleSet = fis.getFuzzyRuleSet();
    		
    		fileName = "fcl/speed.fcl";
    		fis = FIS.load(fileName, false);

    		// Error while loading?
    		if (fis == null) {
    			System.err.println("Can't load file: '" + fileName + "'");
    			return;
    		}

    		speedRuleSet = fis.getFuzzyRuleSet();

     		
        // Lookups use the names declared in the FCL files; the speed set's input of the same name
        // is bound separately to heading.
        heading_angle = fuzzyRuleSet.getVariable(new MutableString("heading_angle"));
        distance = fuzzyRuleSet.getVariable(new MutableString("distance"));
        next_angle = fuzzyRuleSet.getVariable(new MutableString("next_angle"));
        steer = fuzzyRuleSet.getVariable(new MutableString("steer"));
        
        heading = speedRuleSet.getVariable(new MutableString("heading_angle"));
        dist = speedRuleSet.getVariable(new MutableString("distance"));
        next = speedRuleSet.getVariable(new MutableString("next_angle"));
        speed = speedRuleSet.getVariable(new MutableString("speed"));
        expected_speed = speedRuleSet.getVariable(new MutableString("expected_speed"));

     }
    
    /**
     * Signed angle at B turning from ray BA to ray BC, normalised by Utils.correctAngle. Example:
     * A=(1,0), B=(0,0), C=(0,1) gives π/2 − 0 = π/2.
     */
    public static double angle(Vector2d A, Vector2d B, Vector2d C) {
      double x2 = C.x - B.x, y2 = C.y - B.y;
        double t2 = Math.atan2(y2, x2);

        x2 = A.x - B.x;
        y2 = A.y - B.y;
        double t1 = Math.atan2(y2, x2);
        return Utils.correctAngle(t2 - t1);
    }

    /**
     * Orientation minus the bearing of wp, wrapped; zero means the car points at the waypoint.
     * Example: orientation 0 and wp straight along +y give 0 − π/2 = −π/2.
     */
    public static double getAngleToWaypoint(Vector2d pos, double orientation,
            Vector2d wp) {

        double xdiff = wp.x - pos.x;
        double ydiff = wp.y - pos.y;
        double angle = Math.atan2(ydiff, xdiff);

        angle = orientation - angle;
        return Utils.correctAngle(angle);

    }

    /**
     * Wraps into [−π, π] by repeatedly adding or subtracting 2π; 4 becomes 4 − 2π ≈ −2.283.
     */
    public static double correctAngle(double angle) {
        while (angle < -Math.PI) {
            angle += 2 * Math.PI;
        }
        while (angle > Math.PI) {
            angle -= 2 * Math.PI;
        }
        return angle;
    }
    
    public static double getDistance(Vehicle car, Vector2d wp ) {
            return car.getPosition().dist(wp);
    }


    /**
     * Steps a copy with command 7 (straight, forward throttle) until it is as far from the start
     * as wp, then returns the angle at the car between that predicted point and wp, so the car's
     * current motion is part of the heading. If the car already sits on wp the loop is skipped.
     */
    public static double getHeadingAngle(Vehicle car, Vector2d wp) {

            Vehicle tmp = car.copy();
            double dist = getDistance(car, wp);
            double d = 0;
            while (d<dist) {
                tmp.update(7); // accelerate straight ahead until the distance is covered
                d = getDistance(car, tmp.getPosition());            
            }
            
            // Angle is then the difference between the car orientation and orientatio between the current car position and final predicted pos
            return angle(tmp.getPosition(), car.getPosition(), wp);
    }
    
    /**
     * Projection of velocity on the facing direction, |v|·cos(direction − orientation), negative
     * when moving backwards. Example: velocity (3,4) with orientation 0 gives 5·0.6 = 3.
     */
    public static double getSpeedToNextWaypoint(Vector2d velocity, double orientation){

          double velocityMagnitude = velocity.mag();
          double directionOfMovement = 
              Math.atan2(velocity.y, velocity.x);
            double directionDifference = 
                directionOfMovement - orientation;
            
            return Math.cos(directionDifference)*velocityMagnitude;
      }
      
      public static double getSpeed(Vehicle car){
      
        return getSpeedToNextWaypoint(car.getVelocity(), car.getOrientation());
      }

      /**
       * Rolls a copy forward with gotoTarget toward wp until it is within 20 units, storing each
       * step's command, distance and snapshot in the returned Turning; null if wp is not reached.
       */
      public Turning path(Vehicle car, Vector2d wp, Vector2d nwp){
          
          IntArrayList p = new IntArrayList();
          DoubleArrayList d = new DoubleArrayList();
          ObjectArrayList<Vehicle> steps = new ObjectArrayList<Vehicle>();
          
          Vehicle tmp = car.copy();
          Turning rs = new Turning(tmp, wp, minDistanceToDrift);
            
          int count = 0;
            
          boolean ok = getDistance(tmp, wp) <= 20;
          
          // count++ <= 150 admits count values 0 to 150, so at most 151 steps.
          while (!ok && count++ <= minDistanceToDrift){
              int cmd = gotoTarget (tmp, wp, nwp);
              tmp.update(cmd);
              p.add(cmd);
              double dist = getDistance(tmp, wp);
                d.add(dist);
                steps.add(tmp.copy());
              ok = dist <= 20;
          }
          if (!ok)
              return null;
          rs.setDist(d);
            rs.setSteps(steps);
            rs.setCommands(p);
            rs.setNoOfSteps(p.size());
            return rs;
      }
      
    /**
     * Set by drift to the number of steps before its copy first came within 20 of wp (0 if it
     * started there); read later by flatOut, evaluate and control.
     */
    int minFound = 0;
    
      /**
       * Drives a copy toward nwp while measuring distance to wp. Until wp is reached it stops as
       * soon as the distance grows; after that it runs on to maxSteps+1 steps, so the plan
       * continues toward nwp. Returns null when wp is missed.
       */
      public Turning drift(Vehicle car, Vector2d wp, Vector2d nwp, int maxSteps){
        
          IntArrayList p = new IntArrayList();
          DoubleArrayList d = new DoubleArrayList();
          ObjectArrayList<Vehicle> steps = new ObjectArrayList<Vehicle>();
          
          Vehicle tmp = car.copy();
          Turning rs = new Turning(tmp, nwp, maxSteps);
            
          minFound = 0;
          int count = 0;
            
          double oldDist = getDistance(tmp, wp);            
          boolean ok = oldDist <= 20;          
          
          while (count++ <= maxSteps) {
              int cmd = gotoTarget (tmp, nwp, nwp);
              tmp.update(cmd);
              p.add(cmd);
              double dist = getDistance(tmp, wp);
                d.add(dist);
                steps.add(tmp.copy());
              // The reaching step is counted too: reaching wp at the third update leaves minFound
              // at 3.
              if (!ok){
                  minFound++;
                  ok = dist <= 20;
              }
              if (!ok && (oldDist < dist))
                    break;
                oldDist = dist;
          }
          if (!ok)
              return null;
          rs.setDist(d);
            rs.setSteps(steps);
            rs.setCommands(p);
            rs.setNoOfSteps(p.size());
            return rs;
        }
      
      /**
       * Exact floating-point comparison, used to detect that wp and nwp are the same point.
       */
      public static boolean isTheSame(Vector2d v1, Vector2d v2){
          if (v1.x != v2.x || v1.y != v2.y)
              return false;
          else 
              return true;
      }
      
      /**
       * Greedy planner: each step steers toward wp forwards (commands 6, 7, 8) or backwards (0, 1,
       * 2), going straight within theta. It stops within 20 of wp, after maxStep steps, or when
       * the budget d, the start distance minus summed forward speeds, drops below zero.
       */
      public static Turning  sensible(Vehicle car, Vector2d wp, boolean forw, int maxStep){
          
          Vehicle tmp = car.copy();
          
          double orientation = tmp.getOrientation();
          double distance = tmp.getPosition().dist(wp);
          double d = distance;
          // Half the angle a radius-20 circle around wp subtends: at distance 100, atan(0.2)/2 ≈
          // 0.099.
          double theta = Math.atan(20/distance)/2;
          // Backwards, the heading is measured from the rear as π minus the angle.
          double heading = forw ? correctAngle(getAngleToWaypoint(tmp.getPosition(), orientation, wp)) : correctAngle(Math.PI-getAngleToWaypoint(tmp.getPosition(), orientation, wp));
          
          Turning t = new Turning(tmp, wp, minDistanceToDrift);
          // Commands, distances and snapshots are added to the lists obtained from the new
          // Turning.
          ObjectArrayList<Vehicle> steps = t.getSteps();
          DoubleArrayList dist = t.getDist();
          IntArrayList cmds = t.getCommands();
          int i=0, cmd = 0;
        
        while ((d >= 0) && (distance > 20) && (i < maxStep)){
            if (!forw){
                if (Math.abs(heading) <= theta)
                    cmd = 1;
                else
                    cmd = heading > 0 ? 0 : 2;        
            } else {
                if (Math.abs(heading) <= theta)
                    cmd = 7;
                else
                    cmd = heading > 0 ? 6 : 8;                        
            }
            cmds.add(cmd);
            tmp.update(cmd);
            
            d = d-getSpeed(tmp);
            i++;
            orientation = tmp.getOrientation();
            distance = tmp.getPosition().dist(wp);
            theta = Math.atan(20/distance)/2;            
            heading = forw ? correctAngle(getAngleToWaypoint(tmp.getPosition(), orientation, wp)) : correctAngle(Math.PI-getAngleToWaypoint(tmp.getPosition(), orientation, wp));
            dist.add(distance);
            steps.add(tmp.copy());
        }
        
        // noOfSteps equals the number of commands added.
        t.setNoOfSteps(i);
        
        return t;
      }
      
      /**
       * Builds a sensible plan, backwards when forward speed is zero or negative, with budget
       * minStep+1, and gives up if it needs more than minStep commands. It then starts a drift
       * from each planned state within 150 of wp and keeps the Turning.combine result with the
       * fewest total steps (index plus drift steps), accepted only while minFound is below
       * minStep.
       */
      public Turning flatOut (Vehicle car, Vector2d wp, Vector2d nwp, int minStep){
        
        double speed = getSpeed(car);
        Turning p = (speed <= 0) ? sensible (car, wp, false, minStep+1) : sensible (car, wp, true, minStep+1);
        if (p != null && p.getCommands().size () > minStep)
            return null;
        if (p == null) // was not possible to find a path, do nothing
            return  null;
          
          // When wp and nwp coincide no further point matters, so the direct plan is returned if
          // Turning.isHitTarget finds it reaching wp.
          if ((isTheSame(wp, nwp)) && (Turning.isHitTarget(p.getSteps(), wp) != null))
              return p;
                        
          ObjectArrayList<Vehicle> steps = p.getSteps();
          DoubleArrayList dist = p.getDist();
          
          int count = 0;
          double min = 30000;
          boolean found = false;
          Turning rs = null;
          
        for (int i =0; i<(p.getNoOfSteps());i++){
            
            double d = dist.getDouble(i);
            if (d > minDistanceToDrift)
                continue;
            
            Vehicle tmp = steps.get(i);
              Turning pp = drift(tmp, wp, nwp, minDistanceToDrift);
            if (pp != null && min > pp.getNoOfSteps()+i && minFound < minStep){
                found = true;
                count++;                
                min = pp.getNoOfSteps()+i;
                rs = Turning.combine(p, i, pp, wp);
            }
            
            // The search ends soon after a first success: that step adds 2 to count and each later
            // step adds 1, so without improvement it stops four indices later, when count exceeds
            // 5.
            if (found)
                count++;

            if (count > 5)
                break;
        }
        return rs;  
      }
      
      /**
       * Same search as flatOut, but the base plan comes from path (the fuzzy policy) and is
       * returned unchanged whenever wp equals nwp.
       */
      public Turning evaluate (Vehicle car, Vector2d wp, Vector2d nwp, int minStep){
          
          double speed = getSpeed(car);
          Turning p = path(car, wp, nwp);
          if (p != null && p.getCommands().size () > minStep)
              return null;
          if (p == null) // was not possible to find a path, do nothing
              return  null;
            
            if (isTheSame(wp, nwp))
                return p;
                          
            ObjectArrayList<Vehicle> steps = p.getSteps();
            DoubleArrayList dist = p.getDist();
            
            int count = 0;
            double min = 30000;
            boolean found = false;
            Turning rs = null;
            
          for (int i =0; i<(p.getNoOfSteps());i++){
              
              double d = dist.getDouble(i);
              if (d > minDistanceToDrift)
                  continue;
              
              Vehicle tmp = steps.get(i);
                Turning pp = drift(tmp, wp, nwp, minDistanceToDrift);
              if (pp != null && min > pp.getNoOfSteps()+i && minFound < minStep){
                  found = true;
                  count++;                
                  min = pp.getNoOfSteps()+i;
                  rs = Turning.combine(p, i, pp, wp);
              }
              
              if (found)
                  count++;
    
              if (count > 5)
                  break;
          }
          return rs;  
        }

    /**
     * Clamps to [−maxAngle, maxAngle].
     */
    public static double correct(double angle, double maxAngle) {
        return Math.min(maxAngle, Math.max(angle, -maxAngle));
    }


    /**
     * One step of the fuzzy policy, returning steering index 0–2 plus 3 times throttle index s.
     * Example: negative steer with forward throttle gives 2 + 6 = 8.
     */
    public int gotoTarget(Vehicle car, Vector2d wp, Vector2d nwp) {

        // calculate interior angle between heading and the vector between cars and the waypoint
 
        double heading = Math.min(maxAngle, Math.max(getHeadingAngle(car, wp), -maxAngle));
        double next = Math.min(maxAngle, Math.max(getHeadingAngle(car, nwp), -maxAngle));
        
        double distance = Math.min(getDistance(car, wp), maxDistance);
        double nextDist = Math.min(wp.dist(nwp), maxDistance);
        
        double angle = Math.max(Math.abs(angle(car.getPosition(), wp, nwp)), maxAngle);

        // Random band half-width in [0, 0.2), so repeated simulations from one state can differ.
        double theta = Math.random()*(0.2);
        
        int s = 0;
         
        double speed = getSpeed(car);
        // Far from wp (over 50 forwards, over 40 reversing) throttle comes from the speed rules: a
        // target at least the current speed gives forward 2, a lower positive target neutral 1,
        // otherwise reverse 0.
        if ((speed > 0 && distance > 50) || (speed <= 0 && distance > 40)){
            this.heading.setValue(heading);
            this.next.setValue(next);
            dist.setValue(distance);
            this.speed.setValue(speed);

            speedRuleSet.evaluate();
            double sp = expected_speed.getLatestDefuzzifiedValue();
            s = (sp >= speed) ? 2 : (sp > 0 ? 1 : 0);
        } else if (speed > 0){
            // Close and moving forwards: above 4.5 reverse throttle; heading within 2·theta
            // accelerate; heading at least π/2−0.4 within 40 reverse; otherwise reverse only above
            // 2.5.
            s = (speed > 4.5) ? 0 : ((speed > 6.5 && distance > 40) ? 1 : ((Math.abs(heading) <= 2*theta) ? 2 : (((Math.abs(heading) >= Math.PI/2-0.4 && distance <= 40)) ? 0 : (speed > 2.5 ? 0 : 2)))); 
        } else if (speed <= 0){
            // Close and moving backwards: rear within 2·theta gives reverse 0; rear more than
            // π/2+0.4 off within 40 gives forward 2; otherwise forward only below −2.5.
            s = (speed < -6.5) && (distance > 40) ? 1 : (Math.PI-Math.abs(heading) <= 2*theta) ? 0 : (Math.PI-Math.abs(heading) > Math.PI/2+0.4 && distance <= 40 ? 2 : (speed < -2.5 ? 2 : 0)); 
        } else
            s = 0;
        
        if (s==0) {
            // Reversing steers with the rear, so the heading is mirrored to π minus the angle.
            heading = correctAngle(Math.PI-heading);
        }
        
        double n = 5, m = 3;
        
        // theta doubles when the clamped angle exceeds π/8, the next leg is longer than 83 and
        // throttle is not reverse; it is halved when reversing.
        if ((angle > Math.PI/8) && (nextDist > 83) && s > 0)
            theta = theta * 2;

        if (s == 0)
            theta = theta/2;
        
        // Four parameters of each band sit at clamped multiples of theta: with theta 0.1,
        // StraightAhead gets −0.2, −0.1, 0.1, 0.2 and SmallLeft −0.5, −0.3, −0.2, −0.1, SmallRight
        // mirrored; one parameter each of LeftDir and RightDir moves to n·theta.
        heading_angle.getMembershipFunction("StraightAhead").setParameter(0, correct(-2*theta, maxAngle));
        heading_angle.getMembershipFunction("StraightAhead").setParameter(1, correct(-theta, maxAngle));
        heading_angle.getMembershipFunction("StraightAhead").setParameter(2, correct(theta, maxAngle));
        heading_angle.getMembershipFunction("StraightAhead").setParameter(3, correct(2*theta, maxAngle));
        
        heading_angle.getMembershipFunction("SmallLeft").setParameter(0, correct(-n*theta, maxAngle));
        heading_angle.getMembershipFunction("SmallLeft").setParameter(1, correct(-m*theta, maxAngle));
        heading_angle.getMembershipFunction("SmallLeft").setParameter(2, correct(-2*theta, maxAngle));
        heading_angle.getMembershipFunction("SmallLeft").setParameter(3, correct(-theta, maxAngle));
        
        heading_angle.getMembershipFunction("SmallRight").setParameter(0, correct(theta, maxAngle));
        heading_angle.getMembershipFunction("SmallRight").setParameter(1, correct(2*theta, maxAngle));
        heading_angle.getMembershipFunction("SmallRight").setParameter(2, correct(m*theta, maxAngle));
        heading_angle.getMembershipFunction("SmallRight").setParameter(3, correct(n*theta, maxAngle));

        heading_angle.getMembershipFunction("LeftDir").setParameter(2, correct(n*theta, maxAngle));
        heading_angle.getMembershipFunction("RightDir").setParameter(1, correct(n*theta, maxAngle));
        
        // set the inputs of the steering rule set
        heading_angle.setValue(heading);
        this.distance.setValue(distance);
        next_angle.setValue(next);

        fuzzyRuleSet.evaluate();

        double fSteer = steer.getLatestDefuzzifiedValue();
        // The sign of the defuzzified steer picks the index: negative 2, positive 0, exactly zero
        // 1.
        int cmd = fSteer < 0 ? 2 : (fSteer > 0 ? 0 : 1); 

        // combine steering (0..2) with throttle (s: 0 back, 1 neutral, 2 forward)
        return cmd + s*3;

    }
    
    /**
     * Waypoint of the current plan, compared by changeWp.
     */
    Vector2d oldWp = null;
    /**
     * Queued commands of the current plan, consumed from the front by control.
     */
    IntArrayList stps = null;
    IntArrayList nexts = null;
    
    /**
     * True when no plan waypoint is stored yet or wp differs in either coordinate.
     */
    public boolean changeWp(Vector2d wp){
        if ((oldWp != null) && (oldWp.x == wp.x) && (oldWp.y == wp.y))
            return false;
        else 
            return true;
    }
    
    /**
     * Beyond 60 units this follows gotoTarget. Closer, steering comes from the heading sign and
     * throttle from a speed limit scaled by the diagonal: below 0.2, 0.1 and 0.04 of it (≈113.1,
     * 56.6, 22.6) the limit becomes 3, 1 and 0.
     */
    public int underDog (Vehicle car, Vector2d wp){
        
        
        double distance = getDistance(car, wp);
        if (distance > 60){
         return gotoTarget(car, wp, wp);
        }
        
        // adjust the angle limit according to the distance to the goal point
        double theta = Math.abs(correct(Math.atan(20/distance)/2, maxAngle));
        
        double heading = getHeadingAngle(car, wp);
        
        int steering = (heading < 0) ? 0 : (heading <= 2*theta ? 1 : 2);
        double limit = 7;
        if (distance < 0.2*diagonal)
            limit = 3;
        if (distance < 0.1*diagonal)
            limit = 1;
        if (distance < 0.04*diagonal)
            limit = 0;
            
        double speed = getSpeed(car);
        // With speed 5 and limit 1, 5 > 2 gives driving 0, reverse throttle; negative speeds
        // mirror this. The result is driving·3 + steering.
        int driving = (speed >= 0) ? ((speed > 2*limit) ? 0 : (speed > limit ? 1 : 2)) : ((speed < 2*-limit) ? 2 : (speed < -limit ? 1 : 0));
        
        return driving*3+steering;
      
    }
    /**
     * Simulates a copy with gotoTg for up to num steps and returns the 0-based index of the first
     * step ending within 20 of wp, 1000 if none, 10000 for a null car. Through gotoTarget it also
     * rewrites the shared membership functions.
     */
    public int expect (Vehicle car, Vector2d wp, Vector2d nwp, int num){

        if (car == null)
            return 10000;
        
        Vehicle tmp = car.copy();
        for (int i=0; i<num; i++){
            tmp.update(gotoTg(tmp, wp, nwp));
            if (tmp.getPosition().dist(wp) <= 20)
                return i;
        }
        return 1000;
    }
    
    /**
     * Within 50 this defers to gotoTarget; otherwise it turns toward wp, with reverse turns beyond
     * ±π/2, until the heading is inside half of atan(20/distance).
     */
    public int gotoTg(Vehicle car, Vector2d wp, Vector2d nwp){
        
        double distance = car.getPosition().dist(wp);
        if (distance < 50){
            return gotoTarget(car, wp, nwp);
        }
        
        // adjust the angle limit according to the distance to the goal point
        double theta = Math.atan(20/distance);
        
        double orientation = car.getOrientation();
        double speed = getSpeedToNextWaypoint(car.getVelocity(), car.getOrientation());
        double heading = getAngleToWaypoint(car.getPosition(), orientation, wp);
        
        double u = speed;
        
        if (Math.abs(heading) < theta/2){
            
            // r is the tangent length from the car to the radius-20 circle around wp; distance
            // above 50 keeps it positive here.
            double r = distance*distance - 400;
            r = (r <= 0) ? 0 : Math.sqrt(r);
            
            // t solves r = u·t + 0.2·t² for steps, rounded down plus one; a is the constant
            // acceleration covering r in t steps. Example: u 0, r 80 gives t = 21 and a ≈ 0.363,
            // so a/0.4 ≈ 0.91 ≤ 21 and command 7 is returned.
            int t = (int)((-u+Math.sqrt(u*u+0.8*r))/0.4)+1;
            double a = 2*(r-u*t)/t/t;
            if (a > 0 && a/0.4 <= t)
                return 7;
            else if (a == 0)
                return 4;
            else
                return 1;
            
        } else if (heading > 0)
            return ((heading > Math.PI/2) ? 0 : 6);
        else if (heading < 0)
            return ((heading < -Math.PI/2) ? 2 : 8);
        
        return 1;
    }
    
    /**
     * Counts consecutive underDog steps; reset whenever control replans, capping such runs at 200.
     */
    int loopCount = 0;
 /**
  * 
  * Decide what to do depending on the relative distances to the waypoint
  * o  If the opponent can be beaten by drifting, follow the drift plan
  * o  If a plan for the current waypoint exists and no collision happened, continue it
  * o  If the opponent will reach the waypoint first, head for the next waypoint instead
  * o  If far from the waypoint, steer towards it
  * o  Otherwise plan a new move sequence for a new waypoint or after a collision
  */    

  public int control(SensorModel inputs) {

      // Our car is the simulation vehicle exactly at the sensor position; otherwise the two are
      // swapped.
      Vehicle cur = inputs.getSimulation().getFirstVehicle(); // need to switch the cars.
      Vehicle other = inputs.getSimulation().getSecondVehicle();
      Vector2d wp = inputs.getNextWaypointPosition();
      Vector2d nwp = inputs.getNextNextWaypointPosition();
      if (cur.getPosition().dist(inputs.getPosition()) != 0){
          other = inputs.getSimulation().getFirstVehicle();
          cur = inputs.getSimulation().getSecondVehicle();
      }
      
      // Opponent's predicted steps to wp plus one, used as the step budget for flatOut and
      // evaluate.
      int otherE = expect(other, wp, nwp,  minDistanceToDrift) + 1; 
      
      // Can we drift to intercept at the next waypoint, only do something here if over drift can succeed
      if ((stps != null) && (otherE <= minFound)){
          // Reached only with a plan queued and the opponent predicted no later than the last
          // drift's minFound: a flatOut plan replaces the queue, or, if none exists, the queue is
          // dropped and the car heads for nwp.
          Turning t = flatOut(cur, wp, nwp, otherE);
          if (t == null){
              stps = null;
              return gotoTarget(cur, nwp, nwp);
          }
          stps = t.getCommands();
      }
      
      // Continues the queued plan while the waypoint is unchanged and no collision occurred.
      if (stps != null && stps.size() > 0 && !changeWp(wp) && !cur.justCollided()){
          return stps.removeInt(0);
    }
      
      int curE = expect(cur, wp, nwp,  minDistanceToDrift);
      double d = getDistance(cur, wp);

      // Predicted slower than the opponent and over 40 away: underDog aims at nwp instead.
      if (curE > otherE && d > 40 && loopCount < 200) // Under Dog, find closest strategy that minimizes distance to next way point
      {
          loopCount++;
          return underDog(cur, nwp);
      }
      
      double steerAngle = Math.abs(correct(Math.atan(20/d)/2, maxAngle));
      
      // Beyond 150 no plan is built and the fuzzy policy steers directly.
      if (d > minDistanceToDrift){
        return gotoTarget(cur, wp, nwp);
    }
      // calculate the next move, given this is the first time or a new waypoint
      if (stps == null || changeWp(wp) || cur.justCollided() || stps.isEmpty()){
          oldWp = wp;
          loopCount = 0;
          Turning t = evaluate (cur, wp, nwp, otherE);

          if (t == null || t.getNoOfSteps() == 0){
              // Command 4 is straight steering with neutral throttle.
              return 4;
          }
          stps = t.getCommands();
      }

      return stps.removeInt(0); // return the next move
      
  }
 /**
  * Does nothing, so stps, oldWp, minFound and loopCount carry over.
  */
 public void reset() {
 }


}
