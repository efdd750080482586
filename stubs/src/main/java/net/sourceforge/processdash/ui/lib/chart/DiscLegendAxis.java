// Stand-in for the host dashboard: the legend telling the value of a disc's size.
package net.sourceforge.processdash.ui.lib.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.TickUnit;
import org.jfree.chart.axis.TickUnitSource;

/**
 * Draws outline circles for round values, standing on one base line, each labelled at its top by
 * its tick unit's format; the base line is labelled with zero. A circle is as large as a disc of
 * that value.
 */
public class DiscLegendAxis {

    private TickUnitSource tickUnits;

    public DiscLegendAxis(TickUnitSource tickUnits) {
        this.tickUnits = tickUnits;
    }

    /**
     * @param maxValue the largest value drawn
     * @param maxRadius the radius of the disc of that value
     */
    public void draw(Graphics2D g2, Rectangle2D area, double maxValue,
            double maxRadius) {
        TickUnit unit = tickUnits.getCeilingTickUnit(maxValue / 3);
        g2.setFont(FONT);
        g2.setPaint(Color.darkGray);
        FontMetrics fm = g2.getFontMetrics();
        double cx = area.getCenterX();
        double base = area.getCenterY() + maxRadius;
        for (double v = unit.getSize(); v <= maxValue; v += unit.getSize()) {
            double r = maxRadius * Math.sqrt(v / maxValue);
            g2.draw(new Ellipse2D.Double(cx - r, base - 2 * r, 2 * r, 2 * r));
            drawLabel(g2, fm, unit.valueToString(v), cx, base - 2 * r
                    + fm.getAscent());
        }
        drawLabel(g2, fm, unit.valueToString(0), cx, base + fm.getAscent());
    }

    private void drawLabel(Graphics2D g2, FontMetrics fm, String text,
            double cx, double y) {
        g2.drawString(text, (float) (cx - fm.stringWidth(text) / 2.0), (float) y);
    }

    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 10);

}
