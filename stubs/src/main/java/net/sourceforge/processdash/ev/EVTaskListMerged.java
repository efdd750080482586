// Stand-in for the host dashboard: one merged tree of a task list's tasks, as a task list.
package net.sourceforge.processdash.ev;

/**
 * The tree EVTaskListMerger makes of the list's tasks, with the list's name and schedule;
 * recalc() recalculates the list and merges again.
 */
public class EVTaskListMerged extends EVTaskList {

    private EVTaskList source;

    private boolean simplify, preserveLeaves;

    private EVTaskFilter filter;

    public EVTaskListMerged(EVTaskList taskList, boolean simplify,
            boolean preserveLeaves, EVTaskFilter filter) {
        super(taskList.getTaskListName());
        this.source = taskList;
        this.simplify = simplify;
        this.preserveLeaves = preserveLeaves;
        this.filter = filter;
        merge();
    }

    @Override
    protected void recalcTasks() {
        source.recalcTasks();
        merge();
    }

    private void merge() {
        root = new EVTaskListMerger(source, simplify, preserveLeaves, filter)
                .getMergedTaskRoot();
        schedule = source.getSchedule();
    }

}
