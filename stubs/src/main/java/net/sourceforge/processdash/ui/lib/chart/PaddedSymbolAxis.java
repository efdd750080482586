// Stand-in for the host dashboard: a symbol axis leaving a number of pixels free at its top end.
package net.sourceforge.processdash.ui.lib.chart;

import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.SymbolAxis;
import org.jfree.ui.RectangleEdge;

/**
 * A SymbolAxis drawn inside the data area less an upper pad, in pixels, at its high-value end.
 */
public class PaddedSymbolAxis extends SymbolAxis {

    private double upperPad;

    public PaddedSymbolAxis(String label, String[] symbols) {
        super(label, symbols);
    }

    public void setUpperPad(double pixels) {
        this.upperPad = pixels;
        fireChangeEvent();
    }

    @Override
    public double valueToJava2D(double value, Rectangle2D area,
            RectangleEdge edge) {
        return super.valueToJava2D(value,
            PaddedDateAxis.pad(area, edge, isInverted(), 0, upperPad), edge);
    }

    @Override
    public double java2DToValue(double java2DValue, Rectangle2D area,
            RectangleEdge edge) {
        return super.java2DToValue(java2DValue,
            PaddedDateAxis.pad(area, edge, isInverted(), 0, upperPad), edge);
    }

}
