package com.velviza.charts.gantt;

import net.sourceforge.processdash.ev.ui.EVReportSettings;
import net.sourceforge.processdash.ev.ui.GanttDateStyle;

/**
 * Reads back the choices made with the Gantt chart's config button.
 */
public class GanttConfigurationHelper {

    /**
     * Returns the date style named by the {@link #DATE_STYLE_SETTING} setting. When none was
     * chosen, or the name is unknown, forecast dates are used, as in the commit chart.
     */
    public static GanttDateStyle getDateStyle(EVReportSettings settings) {
        String style = settings.getSetting(DATE_STYLE_SETTING);
        if (style != null) {
            try {
                return GanttDateStyle.valueOf(style);
            } catch (IllegalArgumentException e) {
            }
        }
        return DEFAULT_DATE_STYLE;
    }

    /** The name of the setting (a request parameter) that holds the chosen date style. */
    static final String DATE_STYLE_SETTING = "ganttDateStyle";

    static final GanttDateStyle DEFAULT_DATE_STYLE = GanttDateStyle.FORECAST;

}
