// Stand-in for the host dashboard: shared settings of the disc charts.
package net.sourceforge.processdash.ui.web.reports;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.chart.ChartColor;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.DrawingSupplier;

public class DiscChart {

    public static final DrawingSupplierFactory DRAWING_SUPPLIER_FACTORY =
        new DrawingSupplierFactory();

    /** Makes drawing suppliers of light disc colours, which keep clear of the warning red. */
    public static class DrawingSupplierFactory {
        public DrawingSupplier newDrawingSupplier() {
            return new DefaultDrawingSupplier(DISC_PAINTS,
                    DefaultDrawingSupplier.DEFAULT_FILL_PAINT_SEQUENCE,
                    DefaultDrawingSupplier.DEFAULT_OUTLINE_PAINT_SEQUENCE,
                    DefaultDrawingSupplier.DEFAULT_STROKE_SEQUENCE,
                    DefaultDrawingSupplier.DEFAULT_OUTLINE_STROKE_SEQUENCE,
                    DefaultDrawingSupplier.DEFAULT_SHAPE_SEQUENCE);
        }
    }

    private static final Paint[] DISC_PAINTS = { ChartColor.LIGHT_BLUE,
            ChartColor.LIGHT_GREEN, ChartColor.LIGHT_CYAN,
            ChartColor.LIGHT_YELLOW, ChartColor.LIGHT_MAGENTA, Color.LIGHT_GRAY };

}
