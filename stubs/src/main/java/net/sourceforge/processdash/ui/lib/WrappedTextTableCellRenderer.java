// Stand-in for the host dashboard: a table cell renderer that wraps long text onto several lines.
package net.sourceforge.processdash.ui.lib;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellRenderer;

/**
 * Renders the value's text word-wrapped to the column width, growing the row to fit it.
 */
public class WrappedTextTableCellRenderer extends JTextArea implements
        TableCellRenderer {

    public WrappedTextTableCellRenderer(JTable table) {
        setLineWrap(true);
        setWrapStyleWord(true);
        setFont(table.getFont());
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        setText(value == null ? "" : value.toString());
        setForeground(isSelected ? table.getSelectionForeground() : table
                .getForeground());
        setBackground(isSelected ? table.getSelectionBackground() : table
                .getBackground());
        setSize(table.getColumnModel().getColumn(column).getWidth(),
            Short.MAX_VALUE);
        int height = getPreferredSize().height;
        if (table.getRowHeight(row) < height)
            table.setRowHeight(row, height);
        return this;
    }

}
