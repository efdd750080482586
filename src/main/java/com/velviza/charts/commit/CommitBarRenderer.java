/*
 * Colours the bar item labels by registering the renderer itself as the base item label paint, so
 * JFreeChart paints labels through this object's Paint methods. The four label-position getters
 * set one shared flag: the per-item getters select the interior colour and the fallback getters
 * select the exterior colour. createContext and getTransparency then forward to whichever colour
 * the most recent of those calls chose. The label colour therefore depends on the order in which
 * the base renderer calls these methods.
 */
package com.velviza.charts.commit;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.renderer.xy.XYBarRenderer;

public class CommitBarRenderer extends XYBarRenderer implements Paint {

    /**
     * Written by the four label-position getters and read by getDelegate: true selects
     * interiorPaint, false selects exteriorPaint, and it starts false so exteriorPaint applies
     * until a per-item position is requested.
     */
    private boolean useInteriorItemPaint;

    private Color interiorPaint = Color.BLACK;

    private Color exteriorPaint = Color.WHITE;

    public CommitBarRenderer() {
        // Passing the renderer as its own label paint is what routes label colouring through
        // createContext and getTransparency below.
        super.setBaseItemLabelPaint(this);
    }


    public Color getInteriorPaint() {
        return interiorPaint;
    }


    public void setInteriorPaint(Color interiorPaint) {
        this.interiorPaint = interiorPaint;
    }


    public Color getExteriorPaint() {
        return exteriorPaint;
    }


    public void setExteriorPaint(Color exteriorPaint) {
        this.exteriorPaint = exteriorPaint;
    }


    /**
     * Requesting a per-item position switches labels to the interior colour before the superclass
     * result is returned.
     */
    public ItemLabelPosition getNegativeItemLabelPosition(int row, int column) {
        useInteriorItemPaint = true;
        return super.getNegativeItemLabelPosition(row, column);
    }

    public ItemLabelPosition getPositiveItemLabelPosition(int row, int column) {
        useInteriorItemPaint = true;
        return super.getPositiveItemLabelPosition(row, column);
    }

    /**
     * Requesting a fallback position switches labels to the exterior colour.
     */
    public ItemLabelPosition getNegativeItemLabelPositionFallback() {
        useInteriorItemPaint = false;
        return super.getNegativeItemLabelPositionFallback();
    }

    public ItemLabelPosition getPositiveItemLabelPositionFallback() {
        useInteriorItemPaint = false;
        return super.getPositiveItemLabelPositionFallback();
    }


    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
            Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
        return getDelegate().createContext(cm, deviceBounds, userBounds, xform,
            hints);
    }

    public int getTransparency() {
        return getDelegate().getTransparency();
    }

    /**
     * Reads the flag at paint time, so a colour set through either setter takes effect on the next
     * paint.
     */
    private Paint getDelegate() {
        return (useInteriorItemPaint ? interiorPaint : exteriorPaint);
    }

}
