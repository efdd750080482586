// Stand-in for the host dashboard: shortens long hierarchy names for display.
package net.sourceforge.processdash.hier;

public interface HierarchyNameSimplifier {

    String getShortenedName(String longName);
}
