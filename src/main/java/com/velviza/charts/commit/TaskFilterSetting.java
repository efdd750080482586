/*
 * Holds a task filter made of a label, a subtask path and that subtask's task IDs, and converts it
 * to and from a string parameter map. updateFrom reconciles a saved path with a current task list:
 * if the path still exists its IDs are refreshed, otherwise the path is replaced by the full name
 * of a task found by the saved IDs. briefName, briefNameMatches and toString give display forms,
 * while equals and hashCode use only the label and the path.
 */
package com.velviza.charts.commit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sourceforge.processdash.ev.EVTask;
import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.util.StringUtils;

public class TaskFilterSetting {

    public String labelFilter;

    public String subtaskFilter;

    /**
     * Lets the subtask be found again after its path changes; may be null.
     */
    public List<String> subtaskFilterIDs;

    private static final String LABEL_FILTER_PARAM = "LabelFilter";

    private static final String SUBTASK_FILTER_PARAM = "SubtaskFilter";

    private static final String SUBTASK_IDS_PARAM = "SubtaskFilterIDs";


    public TaskFilterSetting() {
    }


    @SuppressWarnings("unchecked")
    public TaskFilterSetting(Map params) {
        this.labelFilter = (String) params.get(LABEL_FILTER_PARAM);
        this.subtaskFilter = (String) params.get(SUBTASK_FILTER_PARAM);
        setSubtaskIdString((String) params.get(SUBTASK_IDS_PARAM));
    }


    /**
     * Blank strings count as absent, so a whitespace-only label leaves the setting empty.
     */
    public boolean isEmpty() {
        return ! (hasLabel() || hasSubtask());
    }


    public boolean hasLabel() {
        return StringUtils.hasValue(labelFilter);
    }


    public boolean hasSubtask() {
        return StringUtils.hasValue(subtaskFilter);
    }


    /**
     * Does nothing without a subtask path; if neither the path nor the IDs match a task, the path
     * stays as saved.
     */
    public void updateFrom(EVTaskList tl) {
        if (!hasSubtask())
            return;

        List tasksByName = tl.getTaskRoot().findByFullName(subtaskFilter);
        if (tasksByName == null || tasksByName.isEmpty()) {
            // if an EXACT match for the saved task path cannot be found,
            // try to find a reasonable facsimile by looking for a task with
            // the same IDs as our originally chosen path.
            EVTask t = tl.getTaskRoot().findByTaskIDs(subtaskFilterIDs);
            if (t != null)
                subtaskFilter = t.getFullName();

        } else {
            // get the task IDs associated with the given path(s).
            Set<String> s = new LinkedHashSet<String>();
            Iterator i = tasksByName.iterator();
            while (i.hasNext()) {
                EVTask t = (EVTask) i.next();
                List<String> taskIDs = t.getTaskIDs();
                if (taskIDs != null)
                    s.addAll(taskIDs);
            }
            subtaskFilterIDs = new ArrayList<String>(s);
        }
    }


    public String briefName() {
        if (hasSubtask()) {
            // For "Project/Design/Review" this gives "Review"; with no slash lastIndexOf returns
            // -1 and the whole path is returned.
            int slashPos = subtaskFilter.lastIndexOf('/');
            return subtaskFilter.substring(slashPos + 1);
        } else if (hasLabel()) {
            return labelFilter;
        } else {
            return null;
        }
    }

    /**
     * A subtask matches on its full path or any trailing slash-bounded part, so "Design/Review"
     * matches "Project/Design/Review"; a label must match exactly.
     */
    public boolean briefNameMatches(String name) {
        if (name == null || name.length() == 0)
            return false;

        if (subtaskFilter != null && (subtaskFilter.equals(name)
                || subtaskFilter.endsWith("/" + name)))
            return true;
        if (labelFilter != null && labelFilter.equals(name))
            return true;

        return false;
    }


    @SuppressWarnings("unchecked")
    public void storeInParamMap(Map result) {
        addParam(result, LABEL_FILTER_PARAM, labelFilter);
        addParam(result, SUBTASK_FILTER_PARAM, subtaskFilter);
        addParam(result, SUBTASK_IDS_PARAM, getSubtaskIdString());
    }

    @SuppressWarnings("unchecked")
    private void addParam(Map dest, String name, String value) {
        if (StringUtils.hasValue(value))
            dest.put(name, value);
    }

    private String getSubtaskIdString() {
        // Commas separate IDs here and setSubtaskIdString splits on them, so an ID must not
        // contain a comma.
        return StringUtils.join(subtaskFilterIDs, ",");
    }

    private void setSubtaskIdString(String s) {
        if (StringUtils.hasValue(s))
            subtaskFilterIDs = new ArrayList<String>(Arrays.asList(s.split(",")));
        else
            subtaskFilterIDs = null;
    }


    public String toString() {
        String resKey = null;
        if (hasLabel() && hasSubtask())
            resKey = "Filter.Subtask_and_Label_FMT";
        else if (hasLabel())
            resKey = "Filter.Label_FMT";
        else if (hasSubtask())
            resKey = "Filter.Subtask_FMT";

        // Label and subtask are passed in that order whichever format key was chosen.
        return (resKey == null ? "" : CommitChart.resources.format(resKey,
            labelFilter, subtaskFilter));
    }


    public boolean equals(Object obj) {
        if (obj instanceof TaskFilterSetting) {
            TaskFilterSetting that = (TaskFilterSetting) obj;
            // subtaskFilterIDs is ignored, so settings differing only in IDs are equal.
            return eq(this.labelFilter, that.labelFilter)
                    && eq(this.subtaskFilter, that.subtaskFilter);
        } else {
            return false;
        }
    }

    /**
     * Null-safe comparison; two nulls are equal.
     */
    private boolean eq(Object first, Object second) {
        if (first == second)
            return true;
        else if (first == null)
            return false;
        else
            return first.equals(second);
    }

    public int hashCode() {
        // A null label becomes "null", so label null with subtask "A" hashes "nullA"; consistent
        // with equals since both use the same two fields.
        return (String.valueOf(labelFilter) + subtaskFilter).hashCode();
    }

}
