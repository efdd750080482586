/*
 * Holds the ad-hoc tasks of one task list, keyed by task ID in sorted order. They are stored as a
 * single XML string in the data repository. The constructor loads that string at once, and the map
 * is then changed through addTask and removeTask. Nothing is written back until save, which
 * replaces the stored string with the whole set.
 */
package com.velviza.charts.kanban;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import net.sourceforge.processdash.data.DataContext;
import net.sourceforge.processdash.data.SimpleData;
import net.sourceforge.processdash.data.StringData;
import net.sourceforge.processdash.util.XMLUtils;

import org.w3c.dom.Element;

public class SundryTaskSet {

    private DataContext data;

    private String taskListName;

    private Map<String, SundryTask> tasks;


    public SundryTaskSet(DataContext data, String taskListName) {
        this.data = data;
        this.taskListName = taskListName;
        this.tasks = new TreeMap<>();
        loadTasks();
    }


    /**
     * Returns the live map, so changes made through it are written out by the next save.
     */
    public Map<String, SundryTask> getTasks() {
        return tasks;
    }

    /**
     * A task that already has an ID replaces any entry with that ID. A task without one gets
     * "skt." plus the clock in 1024 ms units in base 36: a seed of 1000 gives "skt.rs", and the
     * seed is stepped up until the ID is unused.
     */
    public void addTask(SundryTask task) {
        String id = task.getTaskID();
        if (id == null) {
            long seed = (System.currentTimeMillis() >> 10);
            do {
                id = "skt." + Long.toString(seed++, 36);
            } while (tasks.containsKey(id));
            task.setTaskID(id);
        }

        tasks.put(id, task);
    }

    public boolean removeTask(SundryTask task) {
        String id = task.getTaskID();
        return (tasks.remove(id) != null);
    }


    /**
     * A missing or non-string value leaves the set empty. A parse failure is printed, and any
     * tasks added before it stay in the set.
     */
    private void loadTasks() {
        SimpleData value = data.getSimpleValue(getDataName());
        if (value instanceof StringData) {
            StringData strValue = (StringData) value;
            try {
                parseTasks(strValue.format());
            } catch (Exception e) {
                System.out.println("Invalid sundry task set for task list "
                        + taskListName);
                e.printStackTrace();
            }
        }
    }

    private void parseTasks(String xml) throws Exception {
        Element e = XMLUtils.parse(xml).getDocumentElement();
        assertTagName(e, "sundryTasks");
        for (Element task : XMLUtils.getChildElements(e)) {
            // Child elements other than task are ignored.
            if ("task".equals(task.getTagName())) {
                SundryTask sundryTask = new SundryTask(task);
                addTask(sundryTask);
            }
        }
    }

    private void assertTagName(Element e, String expectedTag)
            throws IOException {
        String tagName = e.getTagName();
        if (!expectedTag.equals(tagName))
            throw new IOException("Expecting <" + expectedTag +
                    "> tag in XML document, but got <" + tagName + ">");
    }

    /**
     * Tasks are written in ID order, because the map is a TreeMap.
     */
    public void save() {
        StringBuffer xml = new StringBuffer();
        xml.append("<sundryTasks>");
        for (SundryTask task : tasks.values())
            task.saveToXML(xml);
        xml.append("</sundryTasks>");

        data.putValue(getDataName(), StringData.create(xml.toString()));
    }

    private String getDataName() {
        return "/Task-Schedule/" + taskListName + "/Sundry_Tasks";
    }

}
