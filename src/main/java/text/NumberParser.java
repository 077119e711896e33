/*
 * Wraps Integer.valueOf and Long.valueOf so that bad input gives null.
 */
package text;

/**
 * Decimal number parsing that gives null instead of throwing.
 */
public final class NumberParser {

    private NumberParser() {}

    /**
     * The decimal value of s, or null when s is not a number or does not fit in an int.
     */
    public static Integer parseInt(String s) {
        try {
            // No trimming is done, so " 5" gives null. So does null itself, since the parse throws
            // NumberFormatException for it.
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The decimal value of s, or null when s is not a number or does not fit in a long.
     */
    public static Long parseLongOrNull(String s) {
        try {
            // "99999999999999999999" is past the long range and gives null.
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
