/*
 * A read-only row of a Gantt chart: name, bar kind, date span, progress, owner, extra attributes,
 * identifiers, dependencies, and child rows forming a tree.
 */
package com.velviza.charts.gantt;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface GanttTask {

    public String getName();

    public enum BarType { SUMMARY, TASK }

    BarType getType();

    public Date getStart();

    public Date getFinish();

    public Double getPercentComplete();

    public String getAssignedTo();

    public Map<String, String> getDescriptiveAttributes();

    public Collection getIdentifiers();

    public List<GanttTask> getChildren();

    public Collection getDependencies();

}
