// Stand-in for the host dashboard: a text value in the data repository.
package net.sourceforge.processdash.data;

public class StringData implements SimpleData {

    private final String value;

    private StringData(String value) {
        this.value = value;
    }

    public static StringData create(String value) {
        return new StringData(value);
    }

    public String format() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof StringData
                && java.util.Objects.equals(value, ((StringData) obj).value));
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }
}
