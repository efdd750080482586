/*
 * Plain data holder for GanttTask whose protected fields are filled by subclasses or by code in
 * the same package. Every getter returns its field as it is. Only the name has a setter.
 */
package com.velviza.charts.gantt;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class GenericGanttTask implements GanttTask {

    protected String name;

    protected BarType type;

    /**
     * Start and finish both come from this one range. When it is null, both getters return null.
     */
    protected DateRange dateRange;

    protected Double pctComplete;

    protected String assignedTo;

    protected Collection identifiers;

    protected Collection dependencies;

    /**
     * The list itself is returned, so changes made by a caller show up in this task.
     */
    protected List<GanttTask> children;

    protected Map<String, String> attributes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BarType getType() {
        return type;
    }

    public Date getStart() {
        return (dateRange == null ? null : dateRange.startDate);
    }

    public Date getFinish() {
        return (dateRange == null ? null : dateRange.finishDate);
    }

    public Double getPercentComplete() {
        return pctComplete;
    }

    public String getAssignedTo() {
        return assignedTo;
    }

    public Collection getIdentifiers() {
        return identifiers;
    }

    public List<GanttTask> getChildren() {
        return children;
    }

    public Collection getDependencies() {
        return dependencies;
    }

    public Map<String, String> getDescriptiveAttributes() {
        return attributes;
    }

}
