// Stand-in for the host dashboard: the labels written on a task and on the tasks above it.
package net.sourceforge.processdash.ev;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.processdash.DashboardContext;

/**
 * In this stand-in labels come with the tasks (the {@code labels} attribute of the task-list
 * XML), so the dashboard context is not read.
 */
public class DefaultTaskLabeler implements TaskLabeler {

    public DefaultTaskLabeler(DashboardContext ctx) {
    }

    /** The task's labels followed by those of its ancestors, each once. */
    public List<String> getLabelsForTask(EVTask task) {
        return labelsOf(task);
    }

    static List<String> labelsOf(EVTask task) {
        List<String> result = new ArrayList<String>();
        for (EVTask t = task; t != null; t = t.parent)
            EVTask.addNew(result, t.labels);
        return result;
    }

}
