/*
 * Decides whether an EV task list needs a chart license, looks that license up for the schedule's
 * effective date, and writes a short HTML message describing the status. Plain task lists need no
 * license and unrecognised list types do, while a rollup needs one only when a sub-schedule,
 * checked recursively, does. The three resource bundles hold message text for chart, Gantt and
 * Kanban callers.
 */
package com.velviza.charts;

import com.velviza.license.LicenseStatus;
import com.velviza.license.LicenseUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.ev.EVTaskListData;
import net.sourceforge.processdash.ev.EVTaskListRollup;
import net.sourceforge.processdash.i18n.Resources;
import net.sourceforge.processdash.util.HTMLUtils;
import net.sourceforge.processdash.util.StringUtils;

public class ChartLicenseUtils {

    public static final Resources CHART_RESOURCES = Resources
            .getDashBundle("Extras.License.Charts");

    public static final Resources GANTT_RESOURCES = Resources
            .getDashBundle("Extras.License.Gantt");

    public static final Resources KANBAN_RESOURCES = Resources
            .getDashBundle("Extras.License.Kanban");


    /**
     * Returns NOT_NEEDED without a lookup when no license is needed; otherwise the license is
     * checked against the date the schedule is effective.
     */
    public static LicenseStatus getLicenseStatusForTaskList(EVTaskList tl) {
        if (!isLicenseNeeded(tl))
            return LicenseStatus.NOT_NEEDED;

        Date taskListEffDate = tl.getSchedule().getEffectiveDate();
        LicenseStatus result = LicenseUtils.getLicenseForDate(
            ChartLicenseConstants.LICENSE_KEY_TYPE, taskListEffDate);
        return result;
    }

    public static boolean isLicenseNeeded(EVTaskList tl) {
        if (tl instanceof EVTaskListData) {
            return false;
        } else if (tl instanceof EVTaskListRollup) {
            EVTaskListRollup tlr = (EVTaskListRollup) tl;
            int i = tlr.getSubScheduleCount();
            // Walks sub-schedules from last to first and stops at the first that needs a license;
            // a rollup with no children needs none.
            while (i-- > 0) {
                EVTaskList child = tlr.getSubSchedule(i);
                if (isLicenseNeeded(child))
                    return true;
            }
            return false;
        } else {
            return true;
        }
    }

    public static void writeHtmlMessage(Writer out, LicenseStatus status,
			boolean isExporting, Resources res)
			throws IOException {
     // While exporting the message is written as plain text, with no link around it.
     if (!isExporting) {
        String uri;
        // A valid, non-trial license links to the about page; a trial or invalid one links to the
        // install page.
        if (status.isValid() && status.getStatus() != LicenseStatus.Status.TRIAL)
            uri = "/extras/license/about";
        else
            uri = "/extras/license/install";
        out.write("<a class=\"plain\" target=\"_blank\" href=\"");
        out.write(uri);
        out.write("\">");
      }
      String message = LicenseUtils.getBriefDescription(status, res);
		// Escaping runs before the marker replacement, so only the [[ and ]] markers become tags:
		// "Trial [[expires]]" becomes "Trial <u>expires</u>".
		String html = HTMLUtils.escapeEntities(message);
  	  html = StringUtils.findAndReplace(html, "[[", "<u>");
  	  html = StringUtils.findAndReplace(html, "]]", "</u>");
	    out.write(html);
      if (!isExporting)
        out.write("</a>");
	}

}
