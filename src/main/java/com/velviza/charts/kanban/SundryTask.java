/*
 * Represents an editable task that can be created empty or read from XML. Its setters pass through
 * to EVTask and map a single task id and a single assignee onto EVTask's list-valued fields. Start
 * and completion dates are the fields KanbanReportWriter.setTaskColumnId changes when a task moves
 * between columns.
 */
package com.velviza.charts.kanban;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sourceforge.processdash.ev.EVTask;
import net.sourceforge.processdash.hier.HierarchyNote;

import org.w3c.dom.Element;

public class SundryTask extends EVTask {

    public SundryTask() {
        super("");
    }

    public SundryTask(Element xml) {
        super(xml);
    }

    public void saveToXML(StringBuffer result) {
        saveToXML(result, false, "", true);
    }

    public String getTaskID() {
        // Only the first task id is used; a null or empty list gives null.
        List<String> taskIDs = getTaskIDs();
        if (taskIDs != null && !taskIDs.isEmpty())
            return taskIDs.get(0);
        else
            return null;
    }

    public void setTaskID(String taskId) {
        // Replaces any existing ids with exactly one.
        super.setTaskIDs(Collections.singletonList(taskId));
    }

    public void setName(String newName) {
        super.setName(newName);
    }

    public void setAssignedTo(String newAssignedTo) {
        super.setAssignedTo(Collections.singletonList(newAssignedTo));
    }

    public void setPlanDate(Date newPlanDate) {
        super.setPlanDate(newPlanDate);
    }

    public void setStartDate(Date newStartDate) {
        super.setActualStartDate(newStartDate);
    }

    public void setActualDate(Date newActualDate) {
        super.setDateCompleted(newActualDate);
    }

    public String getNoteText() {
        Map<String, HierarchyNote> noteData = getNoteData();
        if (noteData == null)
            return null;
        HierarchyNote note = noteData.get("Team_Note");
        if (note == null)
            return null;
        return note.getContent();
    }

    public void setNoteText(String text) {
        // Null removes the note; otherwise the text is stored as plain "text" content, and
        // getNoteText reads it back from the "Team_Note" entry.
        if (text == null)
            setTaskNote(null);
        else {
            HierarchyNote note = new HierarchyNote();
            note.setContent(text, "text");
            setTaskNote(note);
        }
    }
}
