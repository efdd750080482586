/*
 * Models one commitment row (a description, a task filter and a commit date) and converts it to
 * and from a flat parameter map that all three parts write into.
 */
package com.velviza.charts.commit;

import java.util.HashMap;
import java.util.Map;

import net.sourceforge.processdash.util.StringUtils;

public class Commitment {

    private String description;

    private TaskFilterSetting filter;

    private CommitDateSetting commitDate;

    public Commitment() {
    }

    /**
     * Unlike the no-argument constructor, this always creates filter and commit date objects, even
     * when the map has none of their keys.
     */
    public Commitment(Map params) {
        this.description = (String) params.get(DESCRIPTION_PARAM);
        this.filter = new TaskFilterSetting(params);
        this.commitDate = new CommitDateSetting(params);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public TaskFilterSetting getFilter() {
        return filter;
    }

    public void setFilter(TaskFilterSetting filter) {
        this.filter = filter;
    }

    public CommitDateSetting getCommitDate() {
        return commitDate;
    }

    public void setCommitDate(CommitDateSetting commitDate) {
        this.commitDate = commitDate;
    }

    /**
     * Empty only when the description is blank and the filter and commit date are each null or
     * empty. The table model relies on this to spot its blank entry row.
     */
    public boolean isEmpty() {
        if (!StringUtils.hasValue(description)
                && (filter == null || filter.isEmpty())
                && (commitDate == null || commitDate.isEmpty()))
            return true;
        else
            return false;
    }

    /**
     * Blank descriptions and null parts are left out; the filter and commit date add their own
     * keys to the same map.
     */
    public Map getAsParamMap() {
        Map result = new HashMap();
        if (StringUtils.hasValue(description))
            result.put(DESCRIPTION_PARAM, description);
        if (filter != null)
            filter.storeInParamMap(result);
        if (commitDate != null)
            commitDate.storeInParamMap(result);

        return result;
    }

    private static final String DESCRIPTION_PARAM = "Description";

}
