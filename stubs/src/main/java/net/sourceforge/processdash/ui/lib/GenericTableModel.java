// Stand-in for the host dashboard: a table model over a list of beans, one column object each.
package net.sourceforge.processdash.ui.lib;

import java.beans.PropertyDescriptor;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model showing one row per object of a list; each {@link Column} reads and writes one
 * value of the row object.
 */
public class GenericTableModel<T> extends AbstractTableModel {

    protected List<T> rows;

    private Column<T, ?>[] columns;

    public GenericTableModel(List<T> rows, Column<T, ?>... columns) {
        this.rows = rows;
        this.columns = columns;
    }

    public List<T> getRows() {
        return rows;
    }

    public void setRows(List<T> rows) {
        this.rows = rows;
        fireTableDataChanged();
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnName(int column) {
        return columns[column].name;
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return columns[column].type;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        return columns[columnIndex].get(rows.get(rowIndex));
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        ((Column<T, Object>) columns[columnIndex]).set(rows.get(rowIndex),
            value);
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    /** One column: its heading, value class, and access to the row object. */
    public abstract static class Column<T, Type> {
        protected String name;
        protected Class<Type> type;
        protected Column(String name, Class<Type> type) {
            this.name = name;
            this.type = type;
        }
        public abstract Type get(T row);
        public abstract void set(T row, Type value);
    }

    /** A column reading and writing a bean property through its getter and setter. */
    public static class GenericReflectiveColumn<T, Type> extends Column<T, Type> {
        private PropertyDescriptor property;
        public GenericReflectiveColumn(Class<T> beanClass, String propName,
                String name) {
            super(name, null);
            try {
                property = new PropertyDescriptor(propName, beanClass);
            } catch (Exception e) {
                throw new IllegalArgumentException(propName, e);
            }
            type = (Class<Type>) property.getPropertyType();
        }
        public Type get(T row) {
            return (Type) invoke(property.getReadMethod(), row);
        }
        public void set(T row, Type value) {
            invoke(property.getWriteMethod(), row, value);
        }
        private Object invoke(java.lang.reflect.Method m, Object target,
                Object... args) {
            try {
                return m.invoke(target, args);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

}
