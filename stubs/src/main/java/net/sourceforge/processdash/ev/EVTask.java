// Stand-in for the host dashboard: one task of an earned-value task list.
package net.sourceforge.processdash.ev;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.processdash.hier.HierarchyNote;
import net.sourceforge.processdash.util.HTMLUtils;
import net.sourceforge.processdash.util.StringUtils;
import net.sourceforge.processdash.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * A task and its subtasks. Times are in minutes. A leaf holds the values read from its XML
 * element (the form is described in {@link EVTaskList}); a parent's times, dates, percent
 * complete and assigned-to are summed up from its children by {@link #sumUp}. A task's full name
 * is its path below the root of its task list ("/Design/Spec"); the root's is "", and a task
 * outside any list has none.
 */
public class EVTask {

    private String name;

    String fullName;

    EVTask parent;

    private List<EVTask> children = new ArrayList<EVTask>();

    double planTime, actualTime;

    /** The plan time of the completed part of this task. */
    double earned;

    Date planStart, planDate, replanStart, replanDate, forecastStart,
            forecastDate, baselineStart, baselineDate, actualStart,
            dateCompleted;

    List<String> taskIDs = new ArrayList<String>(),
            dependsOn = new ArrayList<String>(),
            assignedTo = new ArrayList<String>(),
            labels = new ArrayList<String>();

    Map<String, HierarchyNote> notes = new LinkedHashMap<String, HierarchyNote>();

    /** The tasks this one depends on, found by an {@link EVDependencyCalculator}. */
    List<EVTask> dependencies;

    public EVTask(String name) {
        this.name = name;
    }

    /** Reads a &lt;task&gt; (or &lt;taskList&gt;) element and its &lt;task&gt; children. */
    public EVTask(Element xml) {
        name = xml.getAttribute("name");
        taskIDs = list(xml, "taskIDs");
        dependsOn = list(xml, "dependsOn");
        assignedTo = list(xml, "assignedTo");
        labels = list(xml, "labels");
        planTime = num(xml, "planTime");
        actualTime = num(xml, "actualTime");
        planStart = date(xml, "planStart");
        planDate = date(xml, "planDate");
        replanStart = date(xml, "replanStart");
        replanDate = date(xml, "replanDate");
        forecastStart = date(xml, "forecastStart");
        forecastDate = date(xml, "forecastDate");
        baselineStart = date(xml, "baselineStart");
        baselineDate = date(xml, "baselineDate");
        actualStart = date(xml, "actualStart");
        dateCompleted = date(xml, "dateCompleted");
        earned = (dateCompleted == null ? 0 : planTime);
        for (Element e : XMLUtils.getChildElements(xml)) {
            if ("task".equals(e.getTagName())) {
                add(new EVTask(e));
            } else if ("note".equals(e.getTagName())) {
                HierarchyNote note = new HierarchyNote();
                String format = e.getAttribute("format");
                note.setContent(e.getTextContent(), format.length() > 0 ? format : "text");
                notes.put(e.getAttribute("name"), note);
            }
        }
    }

    /**
     * Appends this task as a &lt;task&gt; element. Only the values a task holds itself are
     * written (a parent's summed values are not).
     *
     * @param newlines true puts each element on a line of its own, children indented two spaces
     *                 more than {@code indent}
     */
    public void saveToXML(StringBuffer out, boolean newlines, String indent,
            boolean withChildren) {
        out.append(indent).append("<task");
        attr(out, "name", name);
        attr(out, "taskIDs", StringUtils.join(taskIDs, ","));
        attr(out, "dependsOn", StringUtils.join(dependsOn, ","));
        attr(out, "assignedTo", StringUtils.join(assignedTo, ","));
        attr(out, "labels", StringUtils.join(labels, ","));
        if (children.isEmpty()) {
            if (planTime != 0)
                attr(out, "planTime", Double.toString(planTime));
            if (actualTime != 0)
                attr(out, "actualTime", Double.toString(actualTime));
            attr(out, "planStart", planStart);
            attr(out, "planDate", planDate);
            attr(out, "replanStart", replanStart);
            attr(out, "replanDate", replanDate);
            attr(out, "forecastStart", forecastStart);
            attr(out, "forecastDate", forecastDate);
            attr(out, "baselineStart", baselineStart);
            attr(out, "baselineDate", baselineDate);
            attr(out, "actualStart", actualStart);
            attr(out, "dateCompleted", dateCompleted);
        }
        out.append(">");
        String nl = (newlines ? "\n" : "");
        String inner = (newlines ? indent + "  " : indent);
        out.append(nl);
        for (Map.Entry<String, HierarchyNote> e : notes.entrySet()) {
            out.append(inner).append("<note");
            attr(out, "name", e.getKey());
            if (!"text".equals(e.getValue().getFormat()))
                attr(out, "format", e.getValue().getFormat());
            out.append(">").append(esc(e.getValue().getContent()))
                    .append("</note>").append(nl);
        }
        if (withChildren)
            for (EVTask child : children)
                child.saveToXML(out, newlines, inner, true);
        out.append(indent).append("</task>").append(nl);
    }

    public String getName() {
        return name;
    }

    protected void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public String toString() {
        return name;
    }

    public List<EVTask> getChildren() {
        return children;
    }

    public int getNumChildren() {
        return children.size();
    }

    public EVTask getChild(int i) {
        return children.get(i);
    }

    void add(EVTask child) {
        children.add(child);
        child.parent = this;
    }

    public double getPlanTime() {
        return planTime;
    }

    public double getActualTime() {
        return actualTime;
    }

    /** The completed share of the planned time, 0 to 1; without plan time, 1 when completed. */
    public double getPercentComplete() {
        if (planTime > 0)
            return earned / planTime;
        return (dateCompleted == null ? 0 : 1);
    }

    public Date getPlanStartDate() {
        return planStart;
    }

    /** The planned finish date. */
    public Date getPlanDate() {
        return planDate;
    }

    protected void setPlanDate(Date d) {
        planDate = d;
    }

    /** The replanned start; the planned start when none was given. */
    public Date getReplanStartDate() {
        return (replanStart != null ? replanStart : planStart);
    }

    /** The replanned finish; the planned finish when none was given. */
    public Date getReplanDate() {
        return (replanDate != null ? replanDate : planDate);
    }

    /** The forecast start; the replanned start when none was given. */
    public Date getForecastStartDate() {
        return (forecastStart != null ? forecastStart : getReplanStartDate());
    }

    /** The forecast finish; the replanned finish when none was given. */
    public Date getForecastDate() {
        return (forecastDate != null ? forecastDate : getReplanDate());
    }

    public Date getBaselineStartDate() {
        return baselineStart;
    }

    /** The baseline finish date. */
    public Date getBaselineDate() {
        return baselineDate;
    }

    public Date getActualStartDate() {
        return actualStart;
    }

    protected void setActualStartDate(Date d) {
        actualStart = d;
    }

    public Date getDateCompleted() {
        return dateCompleted;
    }

    protected void setDateCompleted(Date d) {
        dateCompleted = d;
        earned = (d == null ? 0 : planTime);
    }

    public List<String> getTaskIDs() {
        return taskIDs;
    }

    protected void setTaskIDs(List<String> ids) {
        taskIDs = copy(ids);
    }

    /** The IDs of the tasks this one depends on. */
    public Collection<String> getDependentTaskIDs() {
        return dependsOn;
    }

    /**
     * The tasks this one depends on, as the task list's dependency calculator found them by
     * {@link #getDependentTaskIDs()} in recalc(); null when none were looked up. IDs no task
     * carries are left out.
     */
    public List<EVTask> getDependencies() {
        return dependencies;
    }

    /** The people assigned, joined by ", "; null when nobody is. */
    public String getAssignedToText() {
        return (assignedTo.isEmpty() ? null : StringUtils.join(assignedTo, ", "));
    }

    protected void setAssignedTo(List<String> people) {
        assignedTo = copy(people);
    }

    /** The task's notes by name ("Team_Note"); null when it has none. */
    public Map<String, HierarchyNote> getNoteData() {
        return (notes.isEmpty() ? null : notes);
    }

    /** Sets the task's "Team_Note"; null removes it. */
    protected void setTaskNote(HierarchyNote note) {
        if (note == null)
            notes.remove(TEAM_NOTE);
        else
            notes.put(TEAM_NOTE, note);
    }

    /** All tasks of this subtree (this one included) with the given full name. */
    public List<EVTask> findByFullName(String path) {
        List<EVTask> result = new ArrayList<EVTask>();
        if (path != null)
            for (EVTask t : getSubtree())
                if (path.equals(t.fullName))
                    result.add(t);
        return result;
    }

    /** The first task of this subtree carrying one of the IDs; null when none does. */
    public EVTask findByTaskIDs(List<String> ids) {
        if (ids != null)
            for (EVTask t : getSubtree())
                for (String id : t.taskIDs)
                    if (ids.contains(id))
                        return t;
        return null;
    }

    /** This task and all below it, depth first, parents before their children. */
    List<EVTask> getSubtree() {
        List<EVTask> result = new ArrayList<EVTask>();
        result.add(this);
        for (EVTask child : children)
            result.addAll(child.getSubtree());
        return result;
    }

    /**
     * Sets the full names of the children below {@code path}, then the summed values of every
     * parent below this task, deepest first.
     */
    void recalcTree(String path) {
        fullName = path;
        for (EVTask child : children)
            child.recalcTree(path + "/" + child.name);
        if (!children.isEmpty())
            sumUp(children);
    }

    /**
     * Makes this task the sum of the parts: times and earned time added up, the earliest start
     * and latest finish dates, completed (on the latest date) when every part is, and everyone
     * assigned to a part.
     */
    void sumUp(List<EVTask> parts) {
        planTime = actualTime = earned = 0;
        planStart = planDate = replanStart = replanDate = forecastStart = null;
        forecastDate = baselineStart = baselineDate = actualStart = null;
        dateCompleted = parts.isEmpty() ? null : new Date(0);
        List<String> people = new ArrayList<String>();
        for (EVTask p : parts) {
            planTime += p.planTime;
            actualTime += p.actualTime;
            earned += p.earned;
            planStart = min(planStart, p.getPlanStartDate());
            planDate = max(planDate, p.getPlanDate());
            replanStart = min(replanStart, p.getReplanStartDate());
            replanDate = max(replanDate, p.getReplanDate());
            forecastStart = min(forecastStart, p.getForecastStartDate());
            forecastDate = max(forecastDate, p.getForecastDate());
            baselineStart = min(baselineStart, p.getBaselineStartDate());
            baselineDate = max(baselineDate, p.getBaselineDate());
            actualStart = min(actualStart, p.getActualStartDate());
            dateCompleted = (dateCompleted == null || p.dateCompleted == null
                    ? null : max(dateCompleted, p.dateCompleted));
            addNew(people, p.assignedTo);
        }
        assignedTo = people;
    }

    static void addNew(List<String> dest, Collection<String> src) {
        for (String s : src)
            if (!dest.contains(s))
                dest.add(s);
    }

    private static Date min(Date a, Date b) {
        return (EVCalculator.badDate(a) || (!EVCalculator.badDate(b) && b.before(a)) ? b : a);
    }

    private static Date max(Date a, Date b) {
        return (EVCalculator.badDate(a) || (!EVCalculator.badDate(b) && b.after(a)) ? b : a);
    }

    private static List<String> copy(List<String> l) {
        return (l == null ? new ArrayList<String>() : new ArrayList<String>(l));
    }

    private static List<String> list(Element xml, String attr) {
        String s = xml.getAttribute(attr).trim();
        List<String> result = new ArrayList<String>();
        if (s.length() > 0)
            for (String item : Arrays.asList(s.split(",")))
                result.add(item.trim());
        return result;
    }

    static double num(Element xml, String attr) {
        String s = xml.getAttribute(attr).trim();
        return (s.length() == 0 ? 0 : Double.parseDouble(s));
    }

    /** Reads a yyyy-MM-dd date; null when the attribute is absent. */
    static Date date(Element xml, String attr) {
        String s = xml.getAttribute(attr).trim();
        try {
            return (s.length() == 0 ? null : new SimpleDateFormat(DATE_FMT).parse(s));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date " + attr + "=\"" + s + "\"");
        }
    }

    private static void attr(StringBuffer out, String attr, Date d) {
        if (d != null)
            attr(out, attr, new SimpleDateFormat(DATE_FMT).format(d));
    }

    private static void attr(StringBuffer out, String attr, String value) {
        if (StringUtils.hasValue(value))
            out.append(' ').append(attr).append("=\"").append(esc(value)).append('"');
    }

    private static String esc(String s) {
        return HTMLUtils.escapeEntities(s);
    }

    static final String DATE_FMT = "yyyy-MM-dd";

    private static final String TEAM_NOTE = "Team_Note";

}
