// Stand-in for the host dashboard: passes the tasks at or below one path.
package net.sourceforge.processdash.ev;

/**
 * Passes tasks whose full name is the path or lies below it. Full names are paths below the
 * root of each task's own list, so the same path picks out the like-named tasks of every list
 * of a rollup (which is how EVTaskListMerged joins them).
 */
public class EVHierarchicalFilter implements EVTaskFilter {

    private String path;

    private EVHierarchicalFilter(String path) {
        this.path = path;
    }

    public boolean include(EVTask task) {
        String name = task.getFullName();
        return name != null
                && (name.equals(path) || name.startsWith(path + "/"));
    }

    /** A filter for a path of the list's tasks; null when no task has that full name. */
    public static EVHierarchicalFilter getFilter(EVTaskList taskList,
            String path) {
        if (taskList.getTaskRoot().findByFullName(path).isEmpty())
            return null;
        return new EVHierarchicalFilter(path);
    }

    /**
     * A filter for a path of the merged view of a rollup, given as "ROOT" followed by the merged
     * task's full name; null when no task of the rollup has that full name.
     */
    public static EVHierarchicalFilter getFilterForMerged(
            EVTaskList taskList, String path) {
        if (path.startsWith(MERGED_ROOT))
            path = path.substring(MERGED_ROOT.length());
        return getFilter(taskList, path);
    }

    private static final String MERGED_ROOT = "ROOT";

}
