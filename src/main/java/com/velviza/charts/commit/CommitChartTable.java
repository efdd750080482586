/*
 * Shows commitment rows in an editable table and lets the user reorder them by dragging. A drag
 * packages the selected Commitment objects by reference under a JVM-local MIME type. A drop
 * removes them from the model's row list, reinserts them before the currently selected row,
 * notifies the model, and reselects the moved block on a later event-queue turn. Task-filter and
 * commit-date cells get their own editors, and opening an edit selects the field's text.
 */
package com.velviza.charts.commit;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.table.TableCellEditor;

import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.ui.lib.WrappedTextTableCellRenderer;

public class CommitChartTable extends JTable {

    public CommitChartTable(EVTaskList taskList, CommitChartSettings s) {
        super(new CommitChartTableModel(s));
        configureColumns(taskList);

        setTransferHandler(new TransferSupport());
        setDragEnabled(true);
    }

    public CommitChartTableModel getCommitmentModel() {
        return (CommitChartTableModel) getModel();
    }

    /**
     * Renderers and editors are registered by cell value class, so they apply to whichever columns
     * the model reports with those classes.
     */
    private void configureColumns(EVTaskList taskList) {
        setDefaultRenderer(TaskFilterSetting.class,
            new WrappedTextTableCellRenderer(this));
        setDefaultEditor(TaskFilterSetting.class, new TaskFilterCellEditor(
                taskList));

        setDefaultEditor(CommitDateSetting.class, new CommitDateCellEditor());
    }

    @Override
    public Component prepareEditor(TableCellEditor editor, int row, int column) {
        // Selecting all text means typing replaces the old value instead of appending to it.
        Component result = super.prepareEditor(editor, row, column);
        if (result instanceof JTextField) {
            JTextField tf = (JTextField) result;
            tf.selectAll();
        }
        return result;
    }

    private class TransferSupport extends TransferHandler {

        @Override
        public int getSourceActions(JComponent c) {
            // offer COPY as well as MOVE as a source action
            return TransferHandler.COPY_OR_MOVE;
        }

        @Override
        public boolean canImport(JComponent comp, DataFlavor[] flavors) {
            // Accepted only when one offered flavor has exactly the commitment MIME type.
            return (getSupportedFlavor(flavors) != null);
        }

        private DataFlavor getSupportedFlavor(DataFlavor[] flavors) {
            for (int i = 0; i < flavors.length; i++)
                if (COMMIT_MIME_TYPE.equals(flavors[i].getMimeType()))
                    return flavors[i];
            return null;
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            // Returning null when nothing is selected means no drag starts; rows are collected in
            // selection order.
            int[] rows = getSelectedRows();
            if (rows == null || rows.length == 0)
                return null;

            List<Commitment> allRows = getCommitmentModel().getRows();

            List<Commitment> data = new ArrayList<Commitment>();
            for (int i = 0; i < rows.length; i++)
                data.add(allRows.get(rows[i]));

            return new CommitmentTransferrable(data);
        }

        @Override
        public boolean importData(JComponent comp, Transferable t) {
            List<Commitment> allRows = getCommitmentModel().getRows();

            // The drop target is the currently selected row; anything outside the list refuses the
            // drop.
            int insertionRow = getSelectedRow();
            if (insertionRow < 0 || insertionRow >= allRows.size())
                return false;

            DataFlavor flavor = getSupportedFlavor(t.getTransferDataFlavors());
            if (flavor == null)
                return false;

            List<Commitment> data;
            try {
                data = (List) t.getTransferData(flavor);
            } catch (Exception e) {
                return false;
            }
            if (data == null || data.isEmpty())
                return false;

            Commitment insertBefore = allRows.get(insertionRow);
            // Dropping onto one of the moved rows is refused, since that row would vanish in the
            // removal below.
            if (insertBefore == null || data.contains(insertBefore))
                return false;

            // The target's index is looked up again after removal because removing rows above it
            // shifts it. With rows A B C D E, dragging D and E onto B removes them to give A B C;
            // B is at 1, the insert gives A D E B C, and lastPos is 1 + 2 - 1 = 2.
            allRows.removeAll(data);

            int insertPos = allRows.indexOf(insertBefore);
            allRows.addAll(insertPos, data);
            getCommitmentModel().fireRowsReordered();
            int lastPos = insertPos + data.size() - 1;
            // Runs after the current event finishes, so the selection is set once the drop has
            // completed.
            SwingUtilities.invokeLater(new RowSelectionTask(insertPos,
                    lastPos, false));
            return true;
        }

    }

    /**
     * Carries the list by reference; the receiver gets the same Commitment objects.
     */
    private class CommitmentTransferrable implements Transferable {

        List<Commitment> data;

        public CommitmentTransferrable(List<Commitment> data) {
            this.data = data;
        }

        public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException {

            if (isDataFlavorSupported(flavor))
                return data;
            else
                throw new UnsupportedFlavorException(flavor);
        }

        public DataFlavor[] getTransferDataFlavors() {
            // Building the flavor loads the named class and can throw ClassNotFoundException; in
            // that case no flavors are offered.
            try {
                DataFlavor result =
                    new DataFlavor(COMMIT_MIME_TYPE,
                            "Commit Chart Settings Data",
                            Commitment.class.getClassLoader());
                return new DataFlavor[] { result };
            } catch (ClassNotFoundException e) {
                return new DataFlavor[0];
            }
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return flavor.getMimeType().equals(COMMIT_MIME_TYPE);
        }

    }
    /**
     * The JVM-local object-reference MIME type passes objects within one JVM without serializing
     * them.
     */
    private static final String COMMIT_MIME_TYPE =
        "application/x-java-jvm-local-objectref; class="
                + Commitment.class.getName();

    private class RowSelectionTask implements Runnable {

        private int firstRow, lastRow;

        private boolean downward;

        public RowSelectionTask(int firstRow, int lastRow, boolean downward) {
            this.firstRow = firstRow;
            this.lastRow = lastRow;
            this.downward = downward;
        }

        public void run() {
            // -1 means there is no block to select.
            if (firstRow == -1) {
                return;
            }

            getSelectionModel().setSelectionInterval(firstRow, lastRow);
            // Scrolls to show the row just past the block in the move direction, clamped to the
            // table: moving up with firstRow 0 gives max(-1, 0) = 0.
            int rowToShow = (downward ? Math.min(lastRow + 1, getRowCount() - 1)
                    : Math.max(firstRow - 1, 0));
            scrollRectToVisible(getCellRect(rowToShow, 0, true));
        }
    }

}
