// Stand-in for the host dashboard: merges a task list's tasks into one tree.
package net.sourceforge.processdash.ev;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds one tree of the leaves passing a filter: tasks at the same path below their own list's
 * root (as in a rollup of several lists) become one merged task, holding the IDs, dependency
 * IDs, labels and notes of all of them, with their times and dates summed up as a parent's are.
 */
public class EVTaskListMerger {

    private EVTask mergedRoot;

    /**
     * @param simplify       when true, a merged task with a single child gives way to that
     *                       child, named "parent/child"
     * @param preserveLeaves when true, every leaf stays a task of its own, though others share
     *                       its path
     * @param filter         the leaves to merge; null for all
     */
    public EVTaskListMerger(EVTaskList taskList, boolean simplify,
            boolean preserveLeaves, EVTaskFilter filter) {
        mergedRoot = new EVTask(taskList.getTaskListName());
        Map<EVTask, List<EVTask>> sources = new LinkedHashMap<EVTask, List<EVTask>>();
        for (EVTask leaf : taskList.getFilteredLeaves(filter)) {
            // the leaf and its ancestors below the root of its own list
            List<EVTask> path = new ArrayList<EVTask>();
            for (EVTask t = leaf; t != null && !"".equals(t.fullName); t = t.parent)
                path.add(0, t);
            if (path.isEmpty())
                continue;
            EVTask node = mergedRoot;
            for (EVTask src : path) {
                EVTask child = (src == leaf && preserveLeaves ? null
                        : findChild(node, src.getName()));
                if (child == null)
                    node.add(child = new EVTask(src.getName()));
                EVTask.addNew(child.taskIDs, src.taskIDs);
                EVTask.addNew(child.dependsOn, src.dependsOn);
                EVTask.addNew(child.labels, src.labels);
                src.notes.forEach(child.notes::putIfAbsent);
                node = child;
            }
            sources.computeIfAbsent(node, k -> new ArrayList<EVTask>()).add(leaf);
        }
        sources.forEach(EVTask::sumUp);
        mergedRoot.recalcTree("");
        if (simplify)
            simplify(mergedRoot);
    }

    public EVTask getMergedTaskRoot() {
        return mergedRoot;
    }

    private static EVTask findChild(EVTask node, String name) {
        for (EVTask c : node.getChildren())
            if (c.getName().equals(name))
                return c;
        return null;
    }

    private static void simplify(EVTask t) {
        for (int i = 0; i < t.getNumChildren(); i++) {
            EVTask c = t.getChild(i);
            while (c.getNumChildren() == 1) {
                EVTask only = c.getChild(0);
                only.setName(c.getName() + "/" + only.getName());
                EVTask.addNew(only.labels, c.labels);
                only.parent = t;
                t.getChildren().set(i, only);
                c = only;
            }
            simplify(c);
        }
    }

}
