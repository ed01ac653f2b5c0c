/*
 * Stand-in for the simplerace host: its Constants interface. The controllers
 * write their commands as numbers (3 * drive + steer), so it holds nothing.
 */
package simplerace;

public interface Constants {
}
