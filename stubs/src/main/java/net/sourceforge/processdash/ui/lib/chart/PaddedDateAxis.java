// Stand-in for the host dashboard: a date axis that leaves a number of pixels free at each end.
package net.sourceforge.processdash.ui.lib.chart;

import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.DateAxis;
import org.jfree.ui.RectangleEdge;

/**
 * A DateAxis whose values are drawn inside the data area shrunk by a lower and an upper pad, in
 * pixels, at the low-value and high-value ends.
 */
public class PaddedDateAxis extends DateAxis {

    private double lowerPad, upperPad;

    public void setLowerPad(double pixels) {
        this.lowerPad = pixels;
        fireChangeEvent();
    }

    public void setUpperPad(double pixels) {
        this.upperPad = pixels;
        fireChangeEvent();
    }

    @Override
    public double valueToJava2D(double value, Rectangle2D area,
            RectangleEdge edge) {
        return super.valueToJava2D(value,
            pad(area, edge, isInverted(), lowerPad, upperPad), edge);
    }

    @Override
    public double java2DToValue(double java2DValue, Rectangle2D area,
            RectangleEdge edge) {
        return super.java2DToValue(java2DValue,
            pad(area, edge, isInverted(), lowerPad, upperPad), edge);
    }

    /**
     * Shrinks the area along the axis' direction by the pads. The low-value end is on the left of
     * a horizontal axis and at the bottom of a vertical one, unless the axis is inverted.
     */
    static Rectangle2D pad(Rectangle2D area, RectangleEdge edge,
            boolean inverted, double lowerPad, double upperPad) {
        if (RectangleEdge.isTopOrBottom(edge)) {
            double left = (inverted ? upperPad : lowerPad);
            return new Rectangle2D.Double(area.getX() + left, area.getY(),
                    Math.max(0, area.getWidth() - lowerPad - upperPad),
                    area.getHeight());
        } else {
            double top = (inverted ? lowerPad : upperPad);
            return new Rectangle2D.Double(area.getX(), area.getY() + top,
                    area.getWidth(),
                    Math.max(0, area.getHeight() - lowerPad - upperPad));
        }
    }

}
