/*
 * Stand-in for jFuzzyLogic's Variable: an input that is set, or an output
 * that the rule set's evaluate() defuzzifies.
 */
package net.sourceforge.jFuzzyLogic.rule;

import java.util.HashMap;
import java.util.Map;

public class Variable {

    final Map<String, MembershipFunction> terms = new HashMap<>();
    double value;
    double min, max, defaultValue;
    double latestDefuzzifiedValue;

    public void setValue(double value) {
        this.value = value;
    }

    public double getLatestDefuzzifiedValue() {
        return latestDefuzzifiedValue;
    }

    public MembershipFunction getMembershipFunction(String term) {
        return terms.get(term);
    }
}
