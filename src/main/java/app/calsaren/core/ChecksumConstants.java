/*
 * Holds one shared int value in a public static single-element array.
 */
package app.calsaren.core;

public class ChecksumConstants {
    public static final int[] magicValues = new int[] { -1999644601 };
}
