// Stand-in for the host dashboard: a line renderer whose line segments show tooltips.
package net.sourceforge.processdash.ev.ui.chart;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;

/**
 * Besides drawing each line segment, adds a tooltip area along it: the segment ending at an item
 * shows that item's tooltip.
 */
public class TooltipLineXYLineAndShapeRenderer extends XYLineAndShapeRenderer {

    public TooltipLineXYLineAndShapeRenderer(boolean lines, boolean shapes) {
        super(lines, shapes);
    }

    @Override
    protected void drawPrimaryLine(XYItemRendererState state, Graphics2D g2,
            XYPlot plot, XYDataset dataset, int pass, int series, int item,
            ValueAxis domainAxis, ValueAxis rangeAxis, Rectangle2D dataArea) {
        super.drawPrimaryLine(state, g2, plot, dataset, pass, series, item,
            domainAxis, rangeAxis, dataArea);
        EntityCollection entities = state.getEntityCollection();
        XYToolTipGenerator tips = getToolTipGenerator(series, item);
        if (item == 0 || entities == null || tips == null)
            return;
        String tip = tips.generateToolTip(dataset, series, item);
        if (tip == null)
            return;

        double x0 = domainAxis.valueToJava2D(dataset.getXValue(series, item - 1),
            dataArea, plot.getDomainAxisEdge());
        double y0 = rangeAxis.valueToJava2D(dataset.getYValue(series, item - 1),
            dataArea, plot.getRangeAxisEdge());
        double x1 = domainAxis.valueToJava2D(dataset.getXValue(series, item),
            dataArea, plot.getDomainAxisEdge());
        double y1 = rangeAxis.valueToJava2D(dataset.getYValue(series, item),
            dataArea, plot.getRangeAxisEdge());
        if (Double.isNaN(x0 + y0 + x1 + y1))
            return;
        Line2D line = (plot.getOrientation() == PlotOrientation.VERTICAL
                ? new Line2D.Double(x0, y0, x1, y1)
                : new Line2D.Double(y0, x0, y1, x1));
        entities.add(new XYItemEntity(HOTSPOT.createStrokedShape(line),
                dataset, series, item, tip, null));
    }

    /** The width of the area along a line that shows its tooltip. */
    private static final BasicStroke HOTSPOT = new BasicStroke(6f);

}
