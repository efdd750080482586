// Stand-in for the host dashboard: null-safe object comparison.
package net.sourceforge.processdash.util;

public class NullSafeObjectUtils {

    /** True when both are null or a.equals(b). */
    public static boolean EQ(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }
}
