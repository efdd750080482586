// Stand-in for the host dashboard: a view of the EV report that an add-on supplies.
package net.sourceforge.processdash.ev.ui;

import java.io.IOException;
import java.io.Writer;

import net.sourceforge.processdash.ev.EVTaskFilter;
import net.sourceforge.processdash.ev.EVTaskList;

public interface EVTaskDataWriter {

    /** The view's id, as named in the add-on's registration file. */
    String getID();

    String getDisplayName();

    /** Items for the page head (style sheets, scripts) that {@link #write} needs. */
    String getHeaderItems();

    /**
     * Writes the view of the task list's tasks that pass the filter (null for all); the namespace
     * keeps element ids apart when several views share a page.
     */
    void write(Writer out, EVTaskList taskList, EVTaskFilter filter,
            EVReportSettings settings, String namespace) throws IOException;

}
