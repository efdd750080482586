/*
 * Holds the chart options, a date style and an ordered list of commitment rows, and converts them
 * to and from a flat parameter map. Setters fire property changes so editors can follow.
 * usingDefaultRows marks a row list the user has not defined; such rows are left out of the map,
 * and loading a map with no rows sets the flag again.
 */
package com.velviza.charts.commit;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.processdash.ev.ui.GanttDateStyle;
import net.sourceforge.processdash.net.cms.SnippetDataEnumerator;
import net.sourceforge.processdash.util.StringUtils;

public class CommitChartSettings {

    private GanttDateStyle dateStyle;

    private List<Commitment> rows;

    private boolean usingDefaultRows;

    private PropertyChangeSupport propChangeSupport;

    public CommitChartSettings() {
        this.dateStyle = GanttDateStyle.FORECAST;
        this.rows = new ArrayList<Commitment>();
        this.usingDefaultRows = true;
        this.propChangeSupport = new PropertyChangeSupport(this);
    }

    /**
     * The copy gets its own row list, but it holds the same Commitment objects; listeners are not
     * copied.
     */
    public CommitChartSettings(CommitChartSettings that) {
        this.dateStyle = that.dateStyle;
        this.rows = new ArrayList<Commitment>(that.rows);
        this.usingDefaultRows = that.usingDefaultRows;
        this.propChangeSupport = new PropertyChangeSupport(this);
    }

    public GanttDateStyle getDateStyle() {
        return dateStyle;
    }

    public void setDateStyle(GanttDateStyle newStyle) {
        GanttDateStyle oldStyle = this.dateStyle;
        this.dateStyle = newStyle;
        // PropertyChangeSupport sends nothing when old and new values are equal and non-null.
        propChangeSupport.firePropertyChange("dateStyle", oldStyle, newStyle);
    }

    public List<Commitment> getRows() {
        return rows;
    }

    public void setRows(List<Commitment> newRows) {
        List<Commitment> oldRows = this.rows;
        // Leaves usingDefaultRows unchanged; callers set it separately.
        this.rows = newRows;
        propChangeSupport.firePropertyChange("rows", oldRows, newRows);
    }

    public boolean isUsingDefaultRows() {
        return usingDefaultRows;
    }

    public void setUsingDefaultRows(boolean isDefault) {
        this.usingDefaultRows = isDefault;
    }

    /**
     * All-default settings give the shared empty map. Otherwise the date style is always written,
     * and rows only when they are custom, skipping empty commitments: three rows with one empty
     * store two enumerated entries.
     */
    public Map getAsParamMap() {
        if (isDefaultSettings())
            return Collections.EMPTY_MAP;

        Map result = new HashMap();
        result.put(DATE_STYLE_PARAM, dateStyle.toString());

        if (!isUsingDefaultRows()) {
            List<Map> rowData = new ArrayList<Map>();
            for (Commitment c : rows) {
                if (!c.isEmpty())
                    rowData.add(c.getAsParamMap());
            }
            SnippetDataEnumerator.storeEnumeratedValues(result, ROW_ENUM,
                rowData);
        }

        return result;
    }

    private boolean isDefaultSettings() {
        // Default means default rows together with the FORECAST style.
        return (isUsingDefaultRows() && dateStyle == GanttDateStyle.FORECAST);
    }

    public void loadFromParamMap(Map params) {
        String ds = (String) params.get(DATE_STYLE_PARAM);
        // A missing or blank style falls back to FORECAST; a name that is not a GanttDateStyle
        // constant makes valueOf throw.
        if (StringUtils.hasValue(ds))
            setDateStyle(GanttDateStyle.valueOf(ds));
        else
            setDateStyle(GanttDateStyle.FORECAST);

        List<Commitment> newRows = new ArrayList<Commitment>();
        Map[] rowData = SnippetDataEnumerator.getEnumeratedValues(params,
            ROW_ENUM);
        if (rowData != null) {
            for (Map row : rowData) {
                newRows.add(new Commitment(row));
            }
        }

        // An empty or missing row list marks the rows as default. The flag is set after setRows,
        // so "rows" listeners still see the previous flag.
        boolean defaultRows = newRows.isEmpty();
        setRows(newRows);
        setUsingDefaultRows(defaultRows);
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        propChangeSupport.addPropertyChangeListener(l);
    }

    public void addPropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        propChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        propChangeSupport.removePropertyChangeListener(l);
    }

    /**
     * Any edit to row contents marks the rows as custom. The old value of null lets the event fire
     * on every call.
     */
    protected void fireRowDataChanged() {
        usingDefaultRows = false;
        propChangeSupport.firePropertyChange("rowData", null, "rowData");
    }

    /**
     * Key names in the parameter map read and written above.
     */
    private static final String DATE_STYLE_PARAM = "DateStyle";

    private static final String ROW_ENUM = "ChartRow";

}
