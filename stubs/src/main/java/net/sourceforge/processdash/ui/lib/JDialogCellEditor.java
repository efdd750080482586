// Stand-in for the host dashboard: a table cell editor that edits its value in a dialog.
package net.sourceforge.processdash.ui.lib;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Shows the cell as a button; a click opens {@link #showEditorDialog}, whose result becomes the
 * new value, or which throws {@link EditingCancelled} to keep the old one.
 */
public abstract class JDialogCellEditor<T> extends AbstractCellEditor
        implements TableCellEditor, ActionListener {

    private JButton button;

    private T value;

    public JDialogCellEditor() {
        button = new JButton();
        button.setHorizontalAlignment(JButton.LEFT);
        button.addActionListener(this);
    }

    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
        this.value = (T) value;
        button.setText(getButtonText(this.value));
        return button;
    }

    public Object getCellEditorValue() {
        return value;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            value = showEditorDialog(value);
            stopCellEditing();
        } catch (EditingCancelled ec) {
            cancelCellEditing();
        }
    }

    protected String getButtonText(T value) {
        return (value == null ? "" : value.toString());
    }

    protected abstract T showEditorDialog(T value) throws EditingCancelled;

    /** Thrown by the dialog when the user cancels it. */
    public static class EditingCancelled extends Exception {
    }

}
