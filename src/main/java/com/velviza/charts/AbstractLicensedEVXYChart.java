/*
 * Gives EV XY charts the license handling shared by the other licensed bases: the widget goes
 * inside a LicensedChartPanel, and HTML output writes the chart only when LicensedChartHtmlHelper
 * permits, then always adds the license footer.
 */
package com.velviza.charts;

import java.awt.Component;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import net.sourceforge.processdash.ev.ui.chart.AbstractEVXYChart;

public abstract class AbstractLicensedEVXYChart extends AbstractEVXYChart {

    @Override
    public Component getWidgetComponent(Map environment, Map parameters) {
        return new LicensedChartPanel(super.getWidgetComponent(environment,
                parameters), environment);
    }

    @Override
    public void writeChartAsHtml(Writer out, Map environment, Map parameters)
            throws IOException {
        LicensedChartHtmlHelper helper = new LicensedChartHtmlHelper(
                environment, parameters);

        if (helper.shouldShowChart())
            super.writeChartAsHtml(out, environment, parameters);

        helper.writeLicenseFooter(out);
    }

}
