// Stand-in for the host dashboard: the EV report's notice that a filter is in effect.
package net.sourceforge.processdash.ev.ui;

import java.io.PrintWriter;

import net.sourceforge.processdash.ev.EVTaskFilter;

public class EVReport {

    /**
     * Writes a notice (styled by the report's filter style sheet) that only the tasks passing
     * the filter are shown; nothing for a null filter. An exported page gets the same notice.
     */
    public static void printFilterInfo(PrintWriter out, EVTaskFilter filter,
            boolean isExporting) {
        if (filter != null)
            out.write("<div class=\"filterInfo\">Showing only the tasks that "
                    + "pass the report's filter.</div>\n");
    }

}
