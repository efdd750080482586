// Stand-in for the host dashboard: names a task for dependency links.
package net.sourceforge.processdash.ev;

public class EVTaskDependencyResolver {

    /** The task's first ID; for a task without IDs, the list ID and the task's full name. */
    public static String getIdForTask(EVTask task, String taskListID) {
        if (!task.getTaskIDs().isEmpty())
            return task.getTaskIDs().get(0);
        return taskListID + ":" + task.getFullName();
    }

}
