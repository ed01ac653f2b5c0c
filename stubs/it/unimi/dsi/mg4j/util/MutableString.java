/*
 * Stand-in for MG4J's MutableString: the controllers only name fuzzy
 * variables with it.
 */
package it.unimi.dsi.mg4j.util;

public class MutableString {

    private final String chars;

    public MutableString(String s) {
        chars = s;
    }

    @Override
    public String toString() {
        return chars;
    }
}
