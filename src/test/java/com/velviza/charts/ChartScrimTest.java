/*
 * Opens a dataset whose trial date has passed, then checks two things for the Team list: in Swing
 * its chart is covered by a message layer, and in HTML it is replaced by a license notice. The
 * Mine list still renders as an image.
 */
package com.velviza.charts;

import static com.velviza.charts.ChartTestData.env;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.StringWriter;
import java.util.HashMap;

import javax.swing.JLayeredPane;

import net.sourceforge.processdash.ui.lib.WrappingHtmlLabel;

import org.jfree.chart.ChartPanel;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The charts once the trial has ended and no license applies. */
public class ChartScrimTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /** The trial ended on 2020-01-01, written as TrialPeriodManager stores it. */
    @BeforeClass
    public static void openDataset() throws Exception {
        // The encoded value becomes the chartTrialDate settings line, which ChartTestData.open
        // passes on before loading the task lists.
        String ended = Long.toString(1577836800000L ^ 0x55555555555L, 36);
        ChartTestData.open(tmp.getRoot(), "chartTrialDate=" + ended + "\n");
    }

    @Test
    public void chartNeedingALicenseIsHiddenBehindTheScrim() throws Exception {
        Component widget = new CPIControlChartCompletedTasks().getWidgetComponent(
            env("Team"), new HashMap());
        // The widget is a LicensedChartPanel whose BorderLayout centre holds a layered pane, with
        // the chart in layer 0 and the message label in layer 2.
        JLayeredPane layers = (JLayeredPane) ((BorderLayout) ((LicensedChartPanel) widget)
                .getLayout()).getLayoutComponent(BorderLayout.CENTER);
        Component chart = layers.getComponentsInLayer(0)[0];
        assertTrue(chart instanceof ChartPanel);
        WrappingHtmlLabel message = (WrappingHtmlLabel) layers.getComponentsInLayer(2)[0];
        assertTrue(message.getText().contains("the trial period has ended. <a href=\"#\""));

        StringWriter html = new StringWriter();
        new CPIControlChartCompletedTasks().writeChartAsHtml(html, env("Team"),
            new HashMap());
        // In HTML the chart image is left out entirely rather than overlaid.
        assertFalse(html.toString().contains("<img"));
        assertTrue(html.toString().contains("licenseStatusNoneFound\">"));
        assertTrue(html.toString().contains("<u>Install a license</u>"));

        // a personal list needs no license
        html = new StringWriter();
        new CPIControlChartCompletedTasks().writeChartAsHtml(html, env("Mine"),
            new HashMap());
        // The data-kind list writes its image first, with no notice before it.
        assertTrue(html.toString().startsWith("<img"));
    }

}
