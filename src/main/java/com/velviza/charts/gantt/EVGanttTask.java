/*
 * Builds a Gantt row tree from an earned-value task by copying its name, dates and completion,
 * then recursing into every child. Leaves become task bars and nodes with children become summary
 * bars.
 */
package com.velviza.charts.gantt;

import java.util.ArrayList;
import java.util.Collections;

import net.sourceforge.processdash.ev.EVTask;
import net.sourceforge.processdash.ev.EVTaskDependencyResolver;
import net.sourceforge.processdash.ev.ui.GanttDateStyle;

public class EVGanttTask extends GenericGanttTask {

    public EVGanttTask(EVTask task, String taskListID, GanttDateStyle dateStyle,
            boolean hideAssignedTo) {
        // copy the simple properties from the task
        this.name = task.getName();
        // The dates come from GanttDateUtils using the caller's date style together with REPLAN.
        this.dateRange = GanttDateUtils.getBestTaskDates(task, dateStyle,
            GanttDateStyle.REPLAN);
        this.pctComplete = task.getPercentComplete();

        // find identifiers matching this row
        this.identifiers = task.getTaskIDs();
        // When the task reports no IDs, a single ID derived from the task and the task list ID is
        // used, so each row still has an identifier.
        if (this.identifiers == null || this.identifiers.isEmpty())
            this.identifiers = Collections.singleton(
                EVTaskDependencyResolver.getIdForTask(task, taskListID));

        // find dependencies
        this.dependencies = task.getDependentTaskIDs();

        // if the task has children, it will be a summary task
        int numChildren = task.getNumChildren();
        if (numChildren == 0) {
            this.type = GanttTask.BarType.TASK;
            // Only leaf rows get assigned-to text, and only when the caller doesn't hide it.
            if (hideAssignedTo == false)
                this.assignedTo = task.getAssignedToText();

        } else {
            this.type = BarType.SUMMARY;
            this.children = new ArrayList<GanttTask>(numChildren);
            // Children are converted in order with the same task list ID and flags, so the whole
            // subtree follows one date style.
            for (int i = 0; i < numChildren; i++) {
                GanttTask child = new EVGanttTask(task.getChild(i), taskListID,
                        dateStyle, hideAssignedTo);
                this.children.add(child);
            }
        }
    }

}
