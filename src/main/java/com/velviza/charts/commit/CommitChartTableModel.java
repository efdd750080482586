/*
 * Backs the commitment table with a list of Commitment rows shared with CommitChartSettings, with
 * one column each for the task filter, the description and the commit date. Every edit, insert and
 * delete goes through this model, which then calls settings.fireRowDataChanged so other listeners
 * see the change. A "rows" property change on the settings reloads the list. After most changes
 * the model makes sure the list ends in one empty Commitment that serves as the entry row for a
 * new commitment. Changing a row's filter can also rewrite its description and fill in a baseline
 * commit date.
 */
package com.velviza.charts.commit;

import java.beans.EventHandler;
import java.beans.PropertyChangeListener;

import net.sourceforge.processdash.ui.lib.GenericTableModel;

public class CommitChartTableModel extends GenericTableModel<Commitment> {

    /**
     * Column indexes; they must match the order of the Column objects passed to the superclass
     * constructor (filter, description, commit date).
     */
    public static final int TASK_FILTER_COL   = 0;

    public static final int DESCRIPTION_COL   = 1;

    public static final int COMMIT_DATE_COL   = 2;

    private CommitChartSettings settings;


    public CommitChartTableModel(CommitChartSettings settings) {
        super(settings.getRows(), TASK_FILTER_COLUMN, DESCRIPTION_COLUMN,
                COMMIT_DATE_COLUMN);
        this.settings = settings;

        // EventHandler calls reloadFromSettings by name through reflection, so that method must
        // stay public and keep its name.
        settings.addPropertyChangeListener("rows",
            EventHandler.create(PropertyChangeListener.class, this,
                "reloadFromSettings"));
        maybeAddEmptyRow();
    }

    public void reloadFromSettings() {
        setRows(settings.getRows());
        maybeAddEmptyRow();
    }

    public void fireRowsReordered() {
        super.fireTableDataChanged();
        settings.fireRowDataChanged();
    }

    /**
     * Equal values return early, so committing an unchanged cell fires no events and leaves the
     * description and commit date alone.
     */
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        Object oldValue = getValueAt(rowIndex, columnIndex);
        if (eq(oldValue, value))
            return;

        super.setValueAt(value, rowIndex, columnIndex);

        // Filter edits cascade: the description may follow the new filter's brief name, and a null
        // commit date defaults to the baseline.
        if (columnIndex == TASK_FILTER_COL) {
            maybeUpdateRowDescription(rowIndex, oldValue, value);
            maybeSetDefaultCommitDate(rowIndex, value);
        }

        maybeAddEmptyRow();
        settings.fireRowDataChanged();
    }

    private boolean eq(Object a, Object b) {
        if (a == b)
            return true;
        else if (a == null || b == null)
            return false;
        else
            return a.equals(b);
    }

    private void maybeUpdateRowDescription(int rowIndex, Object oldValue,
            Object newValue) {
        String newName = getUpdatedRowDescription(rowIndex, oldValue, newValue);

        if (newName != null) {
            super.setValueAt(newName, rowIndex, DESCRIPTION_COL);
            super.fireTableCellUpdated(rowIndex, DESCRIPTION_COL);
        }
    }

    /**
     * Returns the new description, or null to leave it unchanged. When the new filter has a brief
     * name, a blank description takes it. Otherwise the description is replaced only when the old
     * filter's briefNameMatches accepts it and the new filter's does not, so text the user typed
     * is kept. For example, a description that matched the old filter's name switches to the new
     * name, while one that matches neither filter stays.
     */
    private String getUpdatedRowDescription(int rowIndex, Object oldValue,
            Object newValue) {
        if (!(newValue instanceof TaskFilterSetting))
            return null;

        TaskFilterSetting newFilter = (TaskFilterSetting) newValue;
        String newName = newFilter.briefName();
        if (!hasValue(newName))
            return null;

        String oldRowDescription = (String) getValueAt(rowIndex,
                DESCRIPTION_COL);
        if (!hasValue(oldRowDescription))
            return newName;

        if (!(oldValue instanceof TaskFilterSetting))
            return null;

        TaskFilterSetting oldFilter = (TaskFilterSetting) oldValue;
        if (oldFilter.briefNameMatches(oldRowDescription) && !newFilter.briefNameMatches(oldRowDescription))
            return newName;
        else
            return null;
    }

    private boolean hasValue(String text) {
        return (text != null && text.trim().length() > 0);
    }

    /**
     * Only non-empty filters trigger the default, and an existing commit date, including a manual
     * range, is never overwritten.
     */
    private void maybeSetDefaultCommitDate(int rowIndex, Object newValue) {
        if (newValue instanceof TaskFilterSetting == false)
            return;

        TaskFilterSetting fs = (TaskFilterSetting) newValue;
        if (fs.isEmpty())
            return;

        if (getValueAt(rowIndex, COMMIT_DATE_COL) == null) {
            super.setValueAt(CommitDateSetting.USE_BASELINE,
                rowIndex, COMMIT_DATE_COL);
            super.fireTableCellUpdated(rowIndex, COMMIT_DATE_COL);
        }
    }

    /**
     * Keeps the list ending with an empty Commitment: with zero rows, or with a last row that now
     * has content, one blank row is appended and announced. It adds at most one row per call.
     */
    private void maybeAddEmptyRow() {
        boolean needsRow;
        if (getRowCount() == 0)
            needsRow = true;
        else
            needsRow = !getRows().get(getRowCount()-1).isEmpty();

        if (needsRow) {
            rows.add(new Commitment());
            int row = getRowCount()-1;
            fireTableRowsInserted(row, row);
        }
    }

    /**
     * A pos of -1 means nothing was selected and is ignored. A pos at or past the row count
     * appends instead and moves pos to the new last index, so the insert event names a real row.
     */
    public void insertRow(int pos) {
        if (pos == -1)
            return;

        if (pos < getRowCount()) {
            rows.add(pos, new Commitment());
        } else {
            rows.add(new Commitment());
            pos = getRowCount()-1;
        }

        fireTableRowsInserted(pos, pos);
        settings.fireRowDataChanged();
    }

    public void deleteRows(int firstRow, int lastRow) {
        // Out-of-range or reversed bounds are ignored. Deleting the trailing blank row is allowed
        // because maybeAddEmptyRow puts a new one back.
        if (firstRow < 0 || firstRow > lastRow || lastRow >= getRowCount())
            return;

        rows.subList(firstRow, lastRow+1).clear();
        fireTableRowsDeleted(firstRow, lastRow);
        maybeAddEmptyRow();
        settings.fireRowDataChanged();
    }


    /**
     * Builds a column bound to the Commitment property propName, titled from the resource key with
     * a Columns. prefix; for example, Filter becomes Columns.Filter.
     */
    private static <Type> Column<Commitment, Type> makeColumn(String propName,
            String resKey) {
        resKey = "Columns." + resKey;
        return new GenericReflectiveColumn<Commitment, Type>(Commitment.class,
                propName, CommitChart.resources.getString(resKey));
    }

    private static final Column<Commitment, String> DESCRIPTION_COLUMN = //
        makeColumn("description", "Description");

    private static final Column<Commitment, String> TASK_FILTER_COLUMN = //
        makeColumn("filter", "Filter");

    private static final Column<Commitment, CommitDateSetting> COMMIT_DATE_COLUMN = //
        makeColumn("commitDate", "Commit_Date");

}
