// Stand-in for the host dashboard: a display value with an explicit sort position.
package net.sourceforge.processdash.util;

/** Shows as its value's text; sorts, and is equal, by its ordinal. */
public class ComparableValue implements Comparable<ComparableValue> {

    private final Object value;

    private final int ordinal;

    public ComparableValue(Object value, int ordinal) {
        this.value = value;
        this.ordinal = ordinal;
    }

    public int compareTo(ComparableValue that) {
        return Integer.compare(this.ordinal, that.ordinal);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ComparableValue && ((ComparableValue) obj).ordinal == ordinal);
    }

    @Override
    public int hashCode() {
        return ordinal;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
