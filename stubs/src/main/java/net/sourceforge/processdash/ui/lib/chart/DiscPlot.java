// Stand-in for the host dashboard: a plot of one disc per key, its area in proportion to the value.
package net.sourceforge.processdash.ui.lib.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.PieSectionEntity;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.data.general.PieDataset;

/**
 * Lays the discs out in a grid of equal cells, in key order; the largest value fills most of its
 * cell. A legend axis, when set, takes the cell after the last disc.
 */
public class DiscPlot extends Plot {

    private PieDataset dataset;

    private DiscRenderer discRenderer = new DiscRenderer();

    private DiscLegendAxis legendAxis;

    private PieToolTipGenerator toolTipGenerator;

    private Map<Comparable, Paint> paints = new HashMap<Comparable, Paint>();

    public DiscPlot(PieDataset dataset) {
        this.dataset = dataset;
        dataset.addChangeListener(this);
    }

    public PieDataset getDataset() {
        return dataset;
    }

    public DiscRenderer getDiscRenderer() {
        return discRenderer;
    }

    public void setDiscRenderer(DiscRenderer renderer) {
        this.discRenderer = renderer;
        fireChangeEvent();
    }

    public void setLegendAxis(DiscLegendAxis axis) {
        this.legendAxis = axis;
        fireChangeEvent();
    }

    public void setToolTipGenerator(PieToolTipGenerator generator) {
        this.toolTipGenerator = generator;
        fireChangeEvent();
    }

    /** The paint of the key, taken from the drawing supplier the first time it is asked for. */
    public Paint getKeyPaint(Comparable key) {
        Paint result = paints.get(key);
        if (result == null)
            paints.put(key, result = getDrawingSupplier().getNextPaint());
        return result;
    }

    @Override
    public String getPlotType() {
        return "Disc Plot";
    }

    @Override
    public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor,
            PlotState parentState, PlotRenderingInfo info) {
        getInsets().trim(area);
        if (info != null) {
            info.setPlotArea(area);
            info.setDataArea(area);
        }
        drawBackground(g2, area);
        drawOutline(g2, area);

        List<Comparable> keys = new ArrayList<Comparable>();
        double max = 0;
        for (int i = 0; i < dataset.getItemCount(); i++) {
            Number n = dataset.getValue(i);
            if (n != null && n.doubleValue() > 0) {
                keys.add(dataset.getKey(i));
                max = Math.max(max, n.doubleValue());
            }
        }
        if (keys.isEmpty()) {
            drawNoDataMessage(g2, area);
            return;
        }

        int cells = keys.size() + (legendAxis == null ? 0 : 1);
        int cols = (int) Math.ceil(Math.sqrt(cells * area.getWidth()
                / Math.max(1, area.getHeight())));
        cols = Math.max(1, Math.min(cells, cols));
        int rows = (cells + cols - 1) / cols;
        double cellW = area.getWidth() / cols, cellH = area.getHeight() / rows;
        double maxRadius = Math.min(cellW, cellH) * 0.4;

        EntityCollection entities = (info == null || info.getOwner() == null
                ? null : info.getOwner().getEntityCollection());
        for (int i = 0; i < keys.size(); i++) {
            Comparable key = keys.get(i);
            double r = maxRadius
                    * Math.sqrt(dataset.getValue(key).doubleValue() / max);
            Rectangle2D cell = getCell(area, i, cols, cellW, cellH);
            Ellipse2D disc = new Ellipse2D.Double(cell.getCenterX() - r,
                    cell.getCenterY() - r, 2 * r, 2 * r);
            discRenderer.drawDisc(g2, this, key, disc);
            if (entities != null) {
                String tip = (toolTipGenerator == null ? null
                        : toolTipGenerator.generateToolTip(dataset, key));
                entities.add(new PieSectionEntity(disc, dataset, 0, dataset
                        .getIndex(key), key, tip, null));
            }
        }
        if (legendAxis != null)
            legendAxis.draw(g2, getCell(area, keys.size(), cols, cellW, cellH),
                max, maxRadius);
    }

    private Rectangle2D getCell(Rectangle2D area, int i, int cols,
            double cellW, double cellH) {
        return new Rectangle2D.Double(area.getX() + (i % cols) * cellW,
                area.getY() + (i / cols) * cellH, cellW, cellH);
    }

    /** Draws a disc filled with its key's paint. */
    public static class DiscRenderer {

        public void drawDisc(Graphics2D g2, DiscPlot plot, Comparable key,
                Ellipse2D disc) {
            g2.setPaint(getDiscPaint(plot, key));
            g2.fill(disc);
            g2.setPaint(Color.gray);
            g2.setStroke(new BasicStroke(1f));
            g2.draw(disc);
        }

        public Paint getDiscPaint(DiscPlot plot, Comparable key) {
            return plot.getKeyPaint(key);
        }

    }

}
