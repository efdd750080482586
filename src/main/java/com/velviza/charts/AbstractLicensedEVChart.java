/*
 * Wraps a generic EV chart so its Swing widget sits inside a LicensedChartPanel and its HTML
 * output passes through a LicensedChartHtmlHelper. The chart HTML is written only when the helper
 * allows it.
 */
package com.velviza.charts;

import java.awt.Component;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import net.sourceforge.processdash.ev.ui.chart.AbstractEVChart;

import org.jfree.chart.plot.Plot;
import org.jfree.data.general.Dataset;

public abstract class AbstractLicensedEVChart<D extends Dataset, P extends Plot>
        extends AbstractEVChart<D, P> {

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

        // Runs whether or not the chart was written, so a page with the chart suppressed still
        // gets the footer.
        helper.writeLicenseFooter(out);
    }

}
