// Stand-in for the host dashboard: how far along the tasks are that a task waits for.
package net.sourceforge.processdash.ev.ui;

import java.util.Collection;

import net.sourceforge.processdash.ev.EVSchedule;
import net.sourceforge.processdash.ev.EVTask;
import net.sourceforge.processdash.util.HTMLUtils;

/**
 * The status of a collection of dependencies is that of the least advanced one:
 * {@link #NOT_STARTED}, {@link #IN_PROGRESS} or {@link #COMPLETE}, each indexing
 * {@link #RES_KEYS}; {@link #NO_DEPENDENCIES} (4, past every key) when there are none.
 */
public class TaskDependencyAnalyzer {

    public static final int NOT_STARTED = 0;

    public static final int IN_PROGRESS = 1;

    public static final int COMPLETE = 2;

    public static final int NO_DEPENDENCIES = 4;

    public static final String[] RES_KEYS = { "Not_Started", "In_Progress",
            "Complete" };

    protected Collection<EVTask> dependencies;

    private int status = NO_DEPENDENCIES;

    public TaskDependencyAnalyzer(Collection<EVTask> dependencies) {
        this.dependencies = dependencies;
        if (dependencies != null)
            for (EVTask t : dependencies)
                status = Math.min(status, getStatus(t));
    }

    public int getStatus() {
        return status;
    }

    private static int getStatus(EVTask t) {
        if (t.getDateCompleted() != null)
            return COMPLETE;
        return (t.getActualStartDate() == null ? NOT_STARTED : IN_PROGRESS);
    }

    /** Writes the dependencies as an HTML table. */
    public static class HTML extends TaskDependencyAnalyzer {

        private boolean hideNames;

        public HTML(Collection<EVTask> dependencies, boolean hideNames) {
            super(dependencies);
            this.hideNames = hideNames;
        }

        /**
         * One row a dependency: its full name, the people assigned (unless names are hidden) and
         * its percent complete.
         *
         * @param tableAttrs attributes for the table tag, or null for none
         */
        public String getHtmlTable(String tableAttrs) {
            StringBuilder result = new StringBuilder("<table");
            if (tableAttrs != null)
                result.append(' ').append(tableAttrs);
            result.append('>');
            if (dependencies != null)
                for (EVTask t : dependencies) {
                    result.append("<tr><td>").append(esc(t.getFullName()));
                    if (!hideNames)
                        result.append("</td><td>").append(
                            esc(t.getAssignedToText()));
                    result.append("</td><td>").append(
                        EVSchedule.formatPercent(t.getPercentComplete()))
                            .append("</td></tr>");
                }
            return result.append("</table>").toString();
        }

        private static String esc(String s) {
            return (s == null ? "" : HTMLUtils.escapeEntities(s));
        }
    }

}
