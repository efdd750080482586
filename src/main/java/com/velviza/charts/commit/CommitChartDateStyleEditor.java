/*
 * Combo box that keeps a two-item choice in step with the settings' date style both ways: a
 * "dateStyle" change reselects the item, and a user selection writes the style back. The first
 * sync in the constructor shows the current style.
 */
package com.velviza.charts.commit;

import java.awt.event.ActionListener;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;

import net.sourceforge.processdash.ev.ui.GanttDateStyle;

public class CommitChartDateStyleEditor extends JComboBox {

    CommitChartSettings settings;

    public CommitChartDateStyleEditor(CommitChartSettings settings) {
        this.settings = settings;

        addItem(CommitChart.resources.getString("Date_Style.Use_Forecast"));
        addItem(CommitChart.resources.getString("Date_Style.Use_Replan"));

        settings.addPropertyChangeListener("dateStyle", EventHandler.create(
            PropertyChangeListener.class, this, "syncFromSettings"));
        addActionListener(EventHandler.create(ActionListener.class, this,
            "syncToSettings"));

        syncFromSettings();
    }

    public void syncFromSettings() {
        // Any style other than FORECAST shows the replan item.
        if (settings.getDateStyle() == GanttDateStyle.FORECAST)
            setSelectedIndex(USE_FORECAST);
        else
            setSelectedIndex(USE_REPLAN);
    }

    public void syncToSettings() {
        switch (getSelectedIndex()) {
        case USE_FORECAST:
            settings.setDateStyle(GanttDateStyle.FORECAST);
            break;
        // Any index other than USE_FORECAST, including -1 when nothing is selected, stores REPLAN.
        default:
            settings.setDateStyle(GanttDateStyle.REPLAN);
        }
    }

    /**
     * Indexes follow the addItem order in the constructor; reordering the items means changing
     * these too.
     */
    private static final int USE_FORECAST = 0;

    private static final int USE_REPLAN = 1;

}
