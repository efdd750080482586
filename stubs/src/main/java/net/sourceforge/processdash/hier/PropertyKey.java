// Stand-in for the host dashboard: the key of one node in the hierarchy.
package net.sourceforge.processdash.hier;

/** A node named by its path: ROOT is "", its child "A" is "/A", and so on. */
public class PropertyKey {

    public static final PropertyKey ROOT = new PropertyKey(null, "");

    private final PropertyKey parent;

    private final String name;

    public PropertyKey(PropertyKey parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public PropertyKey getParent() {
        return parent;
    }

    public String name() {
        return name;
    }

    public String path() {
        return (parent == null ? "" : parent.path() + "/" + name);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof PropertyKey && path().equals(((PropertyKey) obj).path()));
    }

    @Override
    public int hashCode() {
        return path().hashCode();
    }

    @Override
    public String toString() {
        return path();
    }
}
