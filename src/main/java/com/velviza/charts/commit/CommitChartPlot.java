/*
 * Configures the XY plot that draws the dataset's rows as date bars: dates run along the domain
 * axis, one labelled symbol-axis row per dataset row runs down the range axis, and a red marker
 * shows the effective date. The constructor fixes the renderer's paints, labels and tooltip and
 * URL generators. The range axis and the marker are rebuilt whenever the plot reconfigures its
 * axes, but only when the dataset is not mid-rebuild, so partly filled row lists are not read.
 */
package com.velviza.charts.commit;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sourceforge.processdash.ui.lib.chart.PaddedDateAxis;
import net.sourceforge.processdash.ui.lib.chart.PaddedSymbolAxis;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.Layer;
import org.jfree.ui.RectangleAnchor;
import org.jfree.ui.TextAnchor;

public class CommitChartPlot extends XYPlot {

    private static final boolean SHOW_LABEL_TO_RIGHT_OF_BAR = true;

    private ValueMarker effectiveDateMarker;

    public CommitChartPlot(CommitChartDataset dataset) {
        // In an XYPlot, VERTICAL puts the domain (dates) across and the range (rows) down.
        setOrientation(PlotOrientation.VERTICAL);

        PaddedDateAxis dateAxis = new PaddedDateAxis();
        setDomainAxis(dateAxis);

        CommitBarRenderer renderer = new CommitBarRenderer();
        // Bars take their vertical extent from each item's y interval, the yLow to yHigh band set
        // by the dataset.
        renderer.setUseYInterval(true);
        renderer.setDrawBarOutline(true);
        renderer.setBaseOutlinePaint(Color.BLACK);
        renderer.setSeriesPaint(CommitChartDataset.COMPLETED_DATASET, COMPLETED_PAINT);
        renderer.setSeriesPaint(CommitChartDataset.PROJECTED_DATASET, PROJECTED_PAINT);
        renderer.setSeriesPaint(CommitChartDataset.COMMITTED_DATASET, COMMITTED_PAINT);
        renderer.setBaseToolTipGenerator(CommitChartAnnotator.INSTANCE);
        renderer.setURLGenerator(CommitChartAnnotator.INSTANCE);

        renderer.setBaseItemLabelGenerator(CommitChartAnnotator.INSTANCE);
        renderer.setBaseItemLabelFont(new Font("SansSerif", Font.BOLD, 11));
        // Item labels are turned on for the projected series alone.
        renderer.setSeriesItemLabelsVisible(CommitChartDataset.PROJECTED_DATASET, true);
        if (SHOW_LABEL_TO_RIGHT_OF_BAR) {
            // OUTSIDE3 is the anchor point outside the bar's right end; CENTER_LEFT starts the
            // text there, 5 pixels out.
            renderer.setBasePositiveItemLabelPosition(new ItemLabelPosition(
                    ItemLabelAnchor.OUTSIDE3, TextAnchor.CENTER_LEFT));
            renderer.setItemLabelAnchorOffset(5);
        } else {
            renderer.setBasePositiveItemLabelPosition(new ItemLabelPosition(
                    ItemLabelAnchor.CENTER, TextAnchor.CENTER_LEFT));
            renderer.setItemLabelAnchorOffset(-5);
        }
        renderer.setBaseItemLabelPaint(Color.BLACK);

        // The right side gets a 40 pixel pad against 10 on the left, next to where projected-bar
        // labels are drawn to the right.
        dateAxis.setLowerMargin(0.025);
        dateAxis.setLowerPad(10);
        dateAxis.setUpperMargin(0.0);
        dateAxis.setUpperPad(40);

        setRenderer(renderer);
        setBackgroundPaint(Color.WHITE);
        setRangeGridlinePaint(Color.LIGHT_GRAY);

        // Starts at value 0 and sits in the background layer, so bars draw over the line.
        this.effectiveDateMarker = new ValueMarker(0);
        effectiveDateMarker.setPaint(Color.RED);
        effectiveDateMarker.setLabelAnchor(RectangleAnchor.BOTTOM);
        addDomainMarker(effectiveDateMarker, Layer.BACKGROUND);

        setDataset(dataset);
    }

    public void configureForHtml(Map env, Map parameters) {
        // Links are dropped for HTML output; env and parameters are not read.
        getRenderer().setURLGenerator(null);
    }

    @Override
    public void configureRangeAxes() {
        CommitChartDataset dataset = (CommitChartDataset) getDataset();
        if (dataset != null && dataset.isCurrentlyRebuilding() == false) {
            List<String> rowLabelList = dataset.getRowLabels();
            // A new symbol axis is built on each call from the current labels.
            String[] rowLabels = rowLabelList
                    .toArray(new String[rowLabelList.size()]);
            PaddedSymbolAxis axis = new PaddedSymbolAxis(null, rowLabels);
            axis.setInverted(true);
            // The range -0.5 to n - 0.5 centers each integer row index in its band, matching the
            // dataset's bar offsets; 3 rows give -0.5 to 2.5. Inverting puts row 0 at the top.
            axis.setRange(-0.5, rowLabels.length - 0.5);
            axis.setUpperPad(16);
            setRangeAxis(axis);
        }

        // Runs even when the axis was left unchanged during a rebuild.
        super.configureRangeAxes();
    }

    @Override
    public void configureDomainAxes() {
        super.configureDomainAxes();
        // Called after the superclass so the domain bounds read below already reflect the data.
        configureEffectiveDateMarker();
    }

    private void configureEffectiveDateMarker() {
        CommitChartDataset dataset = (CommitChartDataset) getDataset();
        if (dataset == null || dataset.isCurrentlyRebuilding())
            return;

        Date eff = dataset.getEffectiveDate();
        // With no effective date the marker goes back to value 0 rather than being removed.
        if (eff == null) {
            effectiveDateMarker.setValue(0);
            return;
        }

        effectiveDateMarker.setValue(eff.getTime());

        effectiveDateMarker.setLabel(" " + EFF_DATE_FMT.format(eff) + " ");

        ValueAxis domainAxis = getDomainAxis();
        double low = domainAxis.getLowerBound();
        double high = domainAxis.getUpperBound();
        // Fraction of the visible width where the line falls: with bounds 0 to 100 and the date at
        // 80, 0.8 exceeds 0.75, so the label is anchored bottom-right and extends to the left of
        // the line.
        double effDateLinePct = (eff.getTime() - low) / (high - low);
        effectiveDateMarker.setLabelTextAnchor(effDateLinePct > 0.75 ? //
                TextAnchor.BOTTOM_RIGHT : TextAnchor.BOTTOM_LEFT);
    }

    private static final GradientPaint COMMITTED_PAINT = new GradientPaint(0,
            0, new Color(220, 220, 220), 0, 1, new Color(110, 110, 110));

    private static final GradientPaint COMPLETED_PAINT = new GradientPaint(0,
            0, new Color(100, 255, 100), 0, 1, new Color(0, 150, 0));

    private static final GradientPaint PROJECTED_PAINT = new GradientPaint(0,
            0, new Color(100, 100, 255), 0, 1, new Color(0, 0, 150));

    private static final DateFormat EFF_DATE_FMT = //
    DateFormat.getDateInstance(DateFormat.SHORT);

}
