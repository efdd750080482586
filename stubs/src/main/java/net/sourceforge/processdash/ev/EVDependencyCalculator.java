// Stand-in for the host dashboard: finds the tasks a task depends on.
package net.sourceforge.processdash.ev;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.processdash.data.repository.DataRepository;
import net.sourceforge.processdash.hier.DashHierarchy;

/**
 * Looks dependency IDs up among the tasks of every task list in the data repository. A task list
 * given one calls it from recalc().
 */
public class EVDependencyCalculator {

    private DataRepository data;

    public EVDependencyCalculator(DataRepository data, DashHierarchy hier,
            Object cache) {
        this.data = data;
    }

    /** Sets the dependencies of every task of the tree from its dependency IDs. */
    void recalculate(EVTask root) {
        Map<String, EVTask> byId = new HashMap<String, EVTask>();
        for (String name : data.getTaskListNames()) {
            Object tl = data.getTaskList(name);
            if (tl instanceof EVTaskList)
                for (EVTask t : ((EVTaskList) tl).getTaskRoot().getSubtree())
                    for (String id : t.taskIDs)
                        byId.putIfAbsent(id, t);
        }
        for (EVTask t : root.getSubtree()) {
            t.dependencies = new ArrayList<EVTask>();
            for (String id : t.dependsOn)
                if (byId.containsKey(id))
                    t.dependencies.add(byId.get(id));
        }
    }

}
