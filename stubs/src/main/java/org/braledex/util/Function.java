// Stand-in for the directory server's util library: only the members the plug-in calls.
package org.braledex.util;

/** A function that may throw a checked exception. */
@FunctionalInterface
public interface Function<I, O, E extends Exception> {
    O apply(I value) throws E;
}
