// Stand-in for the host dashboard: a disc renderer marking tasks whose actual time passed the plan.
package net.sourceforge.processdash.ui.lib.chart;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.data.category.CategoryDataset;

/**
 * Fills the disc of a row whose actual value (column 1) exceeds its plan (column 0) with the
 * overspent colour; other discs keep their key's paint.
 */
public class OverspentDiscItemRenderer extends DiscPlot.DiscRenderer {

    private CategoryDataset data;

    private Color overspentColor;

    public OverspentDiscItemRenderer(CategoryDataset data, Color overspentColor) {
        this.data = data;
        this.overspentColor = overspentColor;
    }

    public Color getOverspentColor() {
        return overspentColor;
    }

    public void setOverspentColor(Color overspentColor) {
        this.overspentColor = overspentColor;
    }

    @Override
    public Paint getDiscPaint(DiscPlot plot, Comparable key) {
        int row = data.getRowIndex(key);
        Number plan = (row < 0 ? null : data.getValue(row, PLAN_COLUMN));
        Number actual = (row < 0 ? null : data.getValue(row, ACTUAL_COLUMN));
        if (plan != null && actual != null
                && actual.doubleValue() > plan.doubleValue())
            return overspentColor;
        return super.getDiscPaint(plot, key);
    }

    private static final int PLAN_COLUMN = 0;

    private static final int ACTUAL_COLUMN = 1;

}
