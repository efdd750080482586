// Stand-in for the host dashboard: a single value in the data repository.
package net.sourceforge.processdash.data;

public interface SimpleData {

    /** The value as text. */
    String format();
}
