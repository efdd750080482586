/*
 * Lays out the commitment editor panel: a prompt and a small toolbar with insert and delete
 * buttons above a scrolling CommitChartTable. The buttons act on the table's
 * CommitChartTableModel. Their enabled state is recomputed from the current selection each time it
 * changes.
 */
package com.velviza.charts.commit;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.beans.EventHandler;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.event.ListSelectionListener;

import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.ui.lib.BoxUtils;

@SuppressWarnings("serial")
public class CommitChartTablePane extends JPanel {

    private CommitChartTable table;

    private Action insertAction;

    private Action deleteAction;

    public CommitChartTablePane(EVTaskList taskList,
            CommitChartSettings settings) {
        super(new BorderLayout(0, 2));

        String tablePrompt = CommitChart.resources.getString("Table.Prompt");

        JToolBar toolbar = new JToolBar();
        toolbar.add(insertAction = new InsertAction());
        toolbar.add(deleteAction = new DeleteAction());
        toolbar.setOpaque(false);
        toolbar.setBorderPainted(false);
        BoxUtils tableHeader = BoxUtils.hbox(tablePrompt, BoxUtils.GLUE,
            toolbar);
        add(tableHeader, BorderLayout.NORTH);

        table = new CommitChartTable(taskList, settings);
        add(new JScrollPane(table), BorderLayout.CENTER);

        // EventHandler invokes recalcEnablement by name, so it must remain public; the direct call
        // afterwards sets the initial state.
        table.getSelectionModel().addListSelectionListener(
            EventHandler.create(ListSelectionListener.class, this,
                "recalcEnablement"));
        recalcEnablement();
    }

    public void recalcEnablement() {
        boolean enable = table.getSelectedRow() != -1;
        insertAction.setEnabled(enable);

        // Delete also needs more than one row, since a one-row table holds only the blank entry
        // row the model keeps at the end.
        enable &= table.getRowCount() > 1;
        deleteAction.setEnabled(enable);
    }


    private abstract class TableAction extends AbstractAction {
        protected TableAction(String key) {
            // The icon file name comes from the lowercased key, so Insert loads
            // insert_table_row.png beside this class. The tooltip comes from Table.<key>_Tooltip.
            super(null, new ImageIcon(CommitChartTablePane.class
                    .getResource(key.toLowerCase() + "_table_row.png")));
            putValue(SHORT_DESCRIPTION, CommitChart.resources.getString(
                "Table." + key + "_Tooltip"));
        }
    }

    private class InsertAction extends TableAction {

        public InsertAction() {
            super("Insert");
        }

        public void actionPerformed(ActionEvent e) {
            int selRow = table.getSelectedRow();
            if (selRow != -1) {
                table.getCommitmentModel().insertRow(selRow);
                // The new blank row takes the selected index, so reselecting that index leaves the
                // selection on the inserted row.
                table.setRowSelectionInterval(selRow, selRow);
            }
        }

    }

    private class DeleteAction extends TableAction {

        public DeleteAction() {
            super("Delete");
        }

        public void actionPerformed(ActionEvent e) {
            int firstRow = table.getSelectionModel().getMinSelectionIndex();
            int lastRow = table.getSelectionModel().getMaxSelectionIndex();
            if (firstRow != -1 && lastRow != -1 && table.getRowCount() > 1) {
                table.getCommitmentModel().deleteRows(firstRow, lastRow);
                // The model may re-add a blank row, so the new selection is clamped to the last
                // row. For example, deleting rows 3-4 of 5 leaves rows 0-2 plus a fresh blank row,
                // and row 3 is selected.
                int selRow = Math.min(firstRow, table.getRowCount() - 1);
                table.setRowSelectionInterval(selRow, selRow);
            }
        }

    }

}
