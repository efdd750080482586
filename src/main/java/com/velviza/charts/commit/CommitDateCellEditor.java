/*
 * Edits a commit date cell through a modal dialog instead of inline typing. When editing starts it
 * remembers the table and the row's description, and showEditorDialog then uses them to parent the
 * dialog and word its prompt. The dialog offers three choices (no dates, baseline dates, or a
 * manual start and finish) and turns the chosen one into the cell's new CommitDateSetting, or
 * cancels the edit.
 */
package com.velviza.charts.commit;

import com.toedter.calendar.IDateEditor;
import com.toedter.calendar.JDateChooser;

import java.awt.Component;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;

import net.sourceforge.processdash.ui.lib.JDialogCellEditor;
import net.sourceforge.processdash.util.StringUtils;

public class CommitDateCellEditor extends JDialogCellEditor<CommitDateSetting> {

    private Component table;

    private String rowDescription;

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
        // Both fields are read by showEditorDialog, which runs after this call. The description is
        // read from the model by column index.
        this.table = table;
        this.rowDescription = (String) table.getModel().getValueAt(row,
            CommitChartTableModel.DESCRIPTION_COL);
        return super.getTableCellEditorComponent(table, value, isSelected, row,
            column);
    }

    @Override
    protected CommitDateSetting showEditorDialog(CommitDateSetting value)
            throws EditingCancelled {

        String title = CommitChart.resources.getString("Commit_Date.Window_Title");
        String prompt;
        // Untitled rows get a generic prompt rather than one formatted with an empty name.
        if (StringUtils.hasValue(rowDescription)) {
            prompt = CommitChart.resources.format("Commit_Date.Window_Prompt_FMT",
                rowDescription);
        } else {
            prompt = CommitChart.resources.getString("Commit_Date.Window_Prompt_Untitled");
        }

        // The group makes the three choices mutually exclusive.
        ButtonGroup group = new ButtonGroup();

        JRadioButton noCommitDateButton = new JRadioButton(
                CommitChart.resources.getString("Commit_Date.No_Dates"));
        group.add(noCommitDateButton);

        JRadioButton baselineDateButton = new JRadioButton(
                CommitChart.resources.getString("Commit_Date.Baseline_Dates"));
        group.add(baselineDateButton);

        JRadioButton manualCommitDateButton = new JRadioButton(
                CommitChart.resources.getString("Commit_Date.Manual_Dates"));
        group.add(manualCommitDateButton);

        JDateChooser startDate = makeDateField();
        JDateChooser finishDate = makeDateField();
        JPanel manualDatePanel = new JPanel(new GridLayout(2, 2, 5, 2));
        manualDatePanel.add(new JLabel(CommitChart.resources
                .getString("Commit_Date.Start_Date"),
            JLabel.RIGHT));
        manualDatePanel.add(startDate);
        manualDatePanel.add(new JLabel(CommitChart.resources
                .getString("Commit_Date.Finish_Date"),
            JLabel.RIGHT));
        manualDatePanel.add(finishDate);
        // The left inset indents the date fields under the manual choice.
        manualDatePanel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));

        // The initial choice follows the current value: null or empty means no dates, and a
        // baseline flag wins over any stored dates. Only a manual range fills the date fields.
        if (value == null || value.isEmpty()) {
            noCommitDateButton.setSelected(true);
        } else if (value.useBaseline) {
            baselineDateButton.setSelected(true);
        } else {
            manualCommitDateButton.setSelected(true);
            startDate.setDate(value.startDate);
            finishDate.setDate(value.finishDate);
        }

        // Picking or typing a date switches the choice to manual, so the user need not click that
        // button first.
        ManualDateSelector mds = new ManualDateSelector(manualCommitDateButton);
        startDate.getDateEditor().addPropertyChangeListener("date", mds);
        finishDate.getDateEditor().addPropertyChangeListener("date", mds);

        Object[] message = new Object[] { prompt, noCommitDateButton,
                baselineDateButton, manualCommitDateButton, manualDatePanel };

        int userChoice = JOptionPane.showConfirmDialog(table, message, title,
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Any answer other than OK, including closing the window, throws EditingCancelled rather
        // than returning a value.
        if (userChoice != JOptionPane.OK_OPTION)
            throw new EditingCancelled();

        // No dates is returned as null and baseline as the shared USE_BASELINE instance. Manual
        // becomes a new range whose dates may still be null if left blank.
        if (noCommitDateButton.isSelected())
            return null;
        else if (baselineDateButton.isSelected())
            return CommitDateSetting.USE_BASELINE;
        else
            return new CommitDateSetting(startDate.getDate(),
                    finishDate.getDate());
    }

    private JDateChooser makeDateField() {
        JDateChooser result = new JDateChooser();

        // Matches the chooser's text pattern to CommitDateSetting.DATE_FMT when that is a
        // SimpleDateFormat; otherwise the chooser keeps its default pattern.
        if (CommitDateSetting.DATE_FMT instanceof SimpleDateFormat) {
            SimpleDateFormat sdf = (SimpleDateFormat) CommitDateSetting.DATE_FMT;
            result.setDateFormatString(sdf.toPattern());
        }

        return result;
    }

    private static class ManualDateSelector implements PropertyChangeListener {
        JRadioButton manualDateButton;

        public ManualDateSelector(JRadioButton button) {
            this.manualDateButton = button;
        }

        /**
         * Only a non-null date selects the manual button; clearing a field leaves the choice as it
         * is.
         */
        public void propertyChange(PropertyChangeEvent evt) {
            if (evt.getSource() instanceof IDateEditor) {
                IDateEditor ide = (IDateEditor) evt.getSource();
                if (ide.getDate() != null)
                    manualDateButton.setSelected(true);
            }
        }
    }

}
