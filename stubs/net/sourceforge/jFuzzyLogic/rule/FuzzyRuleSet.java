/*
 * Stand-in for jFuzzyLogic's FuzzyRuleSet: the variables and rules of one FCL
 * function block, and Mamdani inference over them (AND and activation by
 * minimum, accumulation by maximum, centroid over the output's RANGE).
 */
package net.sourceforge.jFuzzyLogic.rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import it.unimi.dsi.mg4j.util.MutableString;

/**
 * Parses one FCL function block into variables, terms and rules, and evaluate() runs Mamdani
 * inference over them, writing each output's centroid, taken on a 1000-interval grid over its
 * RANGE, into latestDefuzzifiedValue. In this stub only TRIAN and TRAPE terms and rules joined by
 * AND are read, and anything else throws; jFuzzyLogic also reads other shapes, such as GAUSS, and
 * rules joined by OR.
 */
public class FuzzyRuleSet {

    /** Intervals of the grid over an output's range on which the centroid is taken (even). */
    static final int points = 1000;
    /** The only methods that evaluate() computes. */
    static final Map<String, String> methods = Map.of("METHOD", "COG", "AND", "MIN", "ACT", "MIN", "ACCU", "MAX");
    static final Pattern token = Pattern.compile(":=|\\.\\.|[-+]?\\d+(\\.\\d+)?([eE][-+]?\\d+)?|\\w+|[:;()]");

    /** IF each input IS its term AND ... THEN output IS term */
    static class Rule {
        final List<Variable> inputs = new ArrayList<>();
        final List<MembershipFunction> inputTerms = new ArrayList<>();
        Variable output;
        MembershipFunction outputTerm;
    }

    private final Map<String, Variable> variables = new HashMap<>();
    private final List<Variable> outputs = new ArrayList<>();
    private final List<Rule> rules = new ArrayList<>();
    private Iterator<String> tokens;

    /** Reads a function block in FCL; throws where the text is not the FCL it reads. */
    public FuzzyRuleSet(String fcl) {
        List<String> list = new ArrayList<>();
        Matcher m = token.matcher(fcl.replaceAll("(?s)\\(\\*.*?\\*\\)|//[^\n]*", " "));
        while (m.find())
            list.add(m.group());
        tokens = list.iterator();
        while (tokens.hasNext()) {
            String word = next();
            switch (word) {
            case "FUNCTION_BLOCK":
                next();
                break;
            case "END_FUNCTION_BLOCK":
                break;
            case "VAR_INPUT":
            case "VAR_OUTPUT":
                for (String name = next(); !name.equals("END_VAR"); name = next()) {
                    expect(":");
                    next();
                    expect(";");
                    Variable variable = new Variable();
                    variables.put(name, variable);
                    if (word.equals("VAR_OUTPUT"))
                        outputs.add(variable);
                }
                break;
            case "FUZZIFY":
            case "DEFUZZIFY":
                Variable variable = variable(next());
                for (String w = next(); !w.equals("END_" + word); w = next()) {
                    if (w.equals("TERM")) {
                        String term = next();
                        expect(":=");
                        String shape = next();
                        double[] parameters = new double[shape.equals("TRAPE") ? 4 : shape.equals("TRIAN") ? 3 : 0];
                        if (parameters.length == 0)
                            throw new IllegalArgumentException("unknown shape " + shape);
                        for (int i = 0; i < parameters.length; i++)
                            parameters[i] = number();
                        variable.terms.put(term, new MembershipFunction(parameters));
                    } else if (w.equals("RANGE")) {
                        expect(":=");
                        expect("(");
                        variable.min = number();
                        expect("..");
                        variable.max = number();
                        expect(")");
                    } else if (w.equals("DEFAULT")) {
                        expect(":=");
                        variable.defaultValue = number();
                    } else
                        method(w);
                    expect(";");
                }
                break;
            case "RULEBLOCK":
                next();
                for (String w = next(); !w.equals("END_RULEBLOCK"); w = next()) {
                    if (w.equals("RULE")) {
                        next();
                        expect(":");
                        expect("IF");
                        Rule rule = new Rule();
                        do {
                            rule.inputs.add(variable(next()));
                            expect("IS");
                            rule.inputTerms.add(term(rule.inputs.get(rule.inputs.size() - 1), next()));
                        } while (next().equals("AND"));
                        rule.output = variable(next());
                        expect("IS");
                        rule.outputTerm = term(rule.output, next());
                        rules.add(rule);
                    } else
                        method(w);
                    expect(";");
                }
                break;
            default:
                throw new IllegalArgumentException("unexpected " + word);
            }
        }
        tokens = null;
    }

    private String next() {
        return tokens.next();
    }

    private void expect(String word) {
        String w = next();
        if (!w.equals(word))
            throw new IllegalArgumentException("expected " + word + ", read " + w);
    }

    private double number() {
        return Double.parseDouble(next());
    }

    /** Reads "name : value" of a method, one that evaluate() computes. */
    private void method(String name) {
        expect(":");
        String value = next();
        // Any value other than COG for METHOD, MIN for AND and ACT, or MAX for ACCU throws here,
        // whereas jFuzzyLogic also computes others, such as PROD for AND or BSUM for ACCU.
        if (!value.equals(methods.get(name)))
            throw new IllegalArgumentException(name + " : " + value + " is not supported");
    }

    private Variable variable(String name) {
        Variable variable = variables.get(name);
        if (variable == null)
            throw new IllegalArgumentException("undeclared variable " + name);
        return variable;
    }

    private static MembershipFunction term(Variable variable, String name) {
        MembershipFunction term = variable.terms.get(name);
        if (term == null)
            throw new IllegalArgumentException("unknown term " + name);
        return term;
    }

    public Variable getVariable(MutableString name) {
        return variables.get(name.toString());
    }

    /** Fires the rules on the inputs' values and defuzzifies each output. */
    public void evaluate() {
        for (Variable output : outputs) {
            double centre = (output.min + output.max) / 2, half = (output.max - output.min) / 2 / points;
            double[] area = new double[points + 1];
            for (Rule rule : rules) {
                if (rule.output != output)
                    continue;
                double strength = 1;
                for (int i = 0; i < rule.inputs.size(); i++)
                    strength = Math.min(strength, rule.inputTerms.get(i).membership(rule.inputs.get(i).value));
                for (int k = 0; strength > 0 && k <= points; k++)
                    area[k] = Math.max(area[k], Math.min(strength, rule.outputTerm.membership(centre + (2 * k - points) * half)));
            }
            // summed from both ends inward, so that an area symmetric about the centre gives it exactly
            double sum = 0, moment = 0;
            for (int k = 0, j = points; k <= j; k++, j--) {
                sum += k == j ? area[k] : area[k] + area[j];
                moment += (2 * k - points) * half * area[k] + (2 * j - points) * half * area[j];
            }
            output.latestDefuzzifiedValue = sum > 0 ? centre + moment / sum : output.defaultValue;
        }
    }
}
