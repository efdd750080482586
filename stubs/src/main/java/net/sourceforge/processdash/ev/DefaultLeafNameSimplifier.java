// Stand-in for the host dashboard: shortens task paths by the part the tasks share.
package net.sourceforge.processdash.ev;

import java.util.List;

import net.sourceforge.processdash.hier.HierarchyNameSimplifier;

public class DefaultLeafNameSimplifier implements HierarchyNameSimplifier {

    private String prefix;

    /**
     * @param parentPath the path to leave off the names; null leaves off the longest parent path
     *                   all the tasks' full names share ("/Design" for "/Design/Spec" and
     *                   "/Design/Review")
     */
    public DefaultLeafNameSimplifier(List<EVTask> tasks, String parentPath) {
        prefix = parentPath;
        if (prefix == null)
            for (EVTask t : tasks) {
                String name = t.getFullName();
                if (name == null || name.length() == 0)
                    continue;
                String parent = name.substring(0, name.lastIndexOf('/') + 1);
                while (prefix != null && !parent.startsWith(prefix))
                    prefix = prefix.substring(0,
                        prefix.lastIndexOf('/', prefix.length() - 2) + 1);
                if (prefix == null)
                    prefix = parent;
            }
    }

    /** The name less the shared path; a name outside it is returned as it is. */
    public String getShortenedName(String name) {
        if (prefix == null || !name.startsWith(prefix))
            return name;
        String result = name.substring(prefix.length());
        return (result.startsWith("/") ? result.substring(1) : result);
    }

}
