/*
 * Stand-in for jFuzzyLogic's FIS: loads a fuzzy inference system from an FCL
 * (IEC 61131-7) file, as far as the project's rule files use the language.
 */
package net.sourceforge.jFuzzyLogic;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.sourceforge.jFuzzyLogic.rule.FuzzyRuleSet;

public class FIS {

    private final FuzzyRuleSet fuzzyRuleSet;

    private FIS(FuzzyRuleSet fuzzyRuleSet) {
        this.fuzzyRuleSet = fuzzyRuleSet;
    }

    /**
     * @return the system in the file, or null where it can't be read or parsed
     */
    public static FIS load(String fileName, boolean verbose) {
        try {
            return new FIS(new FuzzyRuleSet(new String(Files.readAllBytes(Paths.get(fileName)))));
        } catch (IOException | RuntimeException e) {
            if (verbose)
                System.err.println(fileName + ": " + e);
            return null;
        }
    }

    public FuzzyRuleSet getFuzzyRuleSet() {
        return fuzzyRuleSet;
    }
}
