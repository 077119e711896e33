/*
 * Compares two paths as plain strings with no normalising, so "a/b" and "a/./b" differ.
 */
package util;

import java.util.Objects;

public final class PathUtils {

    private PathUtils() {}

    /**
     * Whether two paths are the same string; two nulls are equal.
     */
    public static boolean areEqual(String a, String b) {
        return Objects.equals(a, b);
    }
}
