// Stand-in for the host dashboard: read and write named data values.
package net.sourceforge.processdash.data;

/** Names are resolved by the implementation (absolute, or under a prefix). */
public interface DataContext {

    SimpleData getSimpleValue(String name);

    /** A null value removes the name. */
    void putValue(String name, SimpleData value);
}
