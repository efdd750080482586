/*
 * Edits a TaskFilterSetting in a table cell through a modal dialog instead of inline.
 * getTableCellEditorComponent stores the table, and showEditorDialog then uses it as the dialog's
 * parent. The dialog offers a read-only subtask path with a "..." button that opens a tree picker
 * over the task list, and an editable combo of labels gathered from all tasks. Each input keeps
 * its checkbox in step as choices change. On OK a new setting is built from the checked, non-blank
 * parts, returning null when none remain; any other choice throws EditingCancelled.
 */
package com.velviza.charts.commit;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.sourceforge.processdash.ev.EVTask;
import net.sourceforge.processdash.ev.EVTaskList;
import net.sourceforge.processdash.ui.lib.BoxUtils;
import net.sourceforge.processdash.ui.lib.JDialogCellEditor;
import net.sourceforge.processdash.ui.lib.JOptionPaneClickHandler;
import net.sourceforge.processdash.ui.lib.JOptionPaneTweaker;
import net.sourceforge.processdash.util.StringUtils;

public class TaskFilterCellEditor extends JDialogCellEditor<TaskFilterSetting> {

    /**
     * Supplies both the task tree for the subtask picker and the per-task labels for the combo.
     */
    private EVTaskList taskList;

    /**
     * Set only in getTableCellEditorComponent, so that call must come before showEditorDialog for
     * the dialog to have the table as its parent.
     */
    private Component table;

    public TaskFilterCellEditor(EVTaskList taskList) {
        this.taskList = taskList;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value,
            boolean isSelected, int row, int column) {
        // Record the table before delegating so the dialog shown later can be positioned relative
        // to it.
        this.table = table;
        return super.getTableCellEditorComponent(table, value, isSelected,
            row, column);
    }

    @Override
    protected String getButtonText(TaskFilterSetting value) {
        // The button shows the same fixed message whatever the current value is.
        return CommitChart.resources.getString("Filter.Cell_Message");
    }

    @Override
    protected TaskFilterSetting showEditorDialog(TaskFilterSetting fs)
            throws EditingCancelled {

        String title = CommitChart.resources.getString("Filter.Window_Title");
        String prompt = CommitChart.resources.getString("Filter.Window_Prompt");

        JCheckBox subtaskCheckbox = new JCheckBox(CommitChart.resources
                .getString("Filter.Subtask_Prompt"));
        // Both inputs pre-fill from fs and check their own checkbox when it holds a value; fs may
        // be null.
        PathField subtaskName = new PathField(fs, subtaskCheckbox);
        TaskSelectorButton tsb = new TaskSelectorButton(subtaskName);

        JCheckBox labelCheckbox = new JCheckBox(CommitChart.resources
                .getString("Filter.Label_Prompt"));
        LabelSelector labelFilter = new LabelSelector(fs, labelCheckbox);

        // JOptionPane stacks the array's elements top to bottom, so each checkbox sits directly
        // above its input row.
        Object[] message = new Object[] {
                prompt,
                subtaskCheckbox,
                new BoxUtils.HBox(30, subtaskName, tsb),
                labelCheckbox,
                new BoxUtils.HBox(30, labelFilter) };

        int userChoice = JOptionPane.showConfirmDialog(table, message, title,
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (userChoice != JOptionPane.OK_OPTION)
            throw new EditingCancelled();

        TaskFilterSetting newFilter = new TaskFilterSetting();
        // A part is kept only when its box is checked and its text is non-blank, so unchecking
        // discards a chosen path along with its IDs.
        if (subtaskCheckbox.isSelected() && hasValue(subtaskName.getText())) {
            newFilter.subtaskFilter = subtaskName.getText().trim();
            newFilter.subtaskFilterIDs = subtaskName.taskIDs;
        }
        if (labelCheckbox.isSelected() && hasValue(labelFilter.getLabel()))
            newFilter.labelFilter = labelFilter.getLabel().trim();
        // Null when neither part survives, so clearing both inputs removes the cell's filter.
        return (newFilter.isEmpty() ? null : newFilter);
    }

    /**
     * Whitespace-only text counts as empty, e.g. "  " gives false.
     */
    private boolean hasValue(String s) {
        return (s != null && s.trim().length() > 0);
    }

    /**
     * Read-only field holding the chosen task's full name and task IDs; only setTask changes them,
     * keeping the checkbox in step.
     */
    private static class PathField extends JTextField {
        List<String> taskIDs;
        JCheckBox subtaskCheckbox;
        public PathField(TaskFilterSetting fs, JCheckBox subtaskCheckbox) {
            if (fs != null && StringUtils.hasValue(fs.subtaskFilter)) {
                setText(fs.subtaskFilter);
                taskIDs = fs.subtaskFilterIDs;
                subtaskCheckbox.setSelected(true);
            }
            setEditable(false);
            this.subtaskCheckbox = subtaskCheckbox;
        }
        public void setTask(EVTask t) {
            // A null task clears the path and IDs and unchecks the box.
            if (t == null) {
                setText("");
                taskIDs = null;
                subtaskCheckbox.setSelected(false);
            } else {
                setText(t.getFullName());
                taskIDs = t.getTaskIDs();
                subtaskCheckbox.setSelected(true);
            }
        }
    }

    private class TaskSelectorButton extends JButton implements ActionListener {

        private PathField pathField;

        public TaskSelectorButton(PathField pathField) {
            super("...");
            this.pathField = pathField;
            addActionListener(this);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
            DefaultTreeModel model = new DefaultTreeModel(root);
            // Copies the task hierarchy under a placeholder root and returns the node whose full
            // name equals the current path text, or null.
            DefaultMutableTreeNode selectedNode = copyNodes(root, taskList
                    .getTaskRoot(), pathField.getText());

            JTree tree = new JTree(model);
            // Row 0 is expanded before the root is hidden so the top-level tasks show.
            tree.expandRow(0);
            tree.setRootVisible(false);
            tree.setShowsRootHandles(true);
            // A toggle count of four keeps a double click from expanding or collapsing nodes.
            tree.setToggleClickCount(4);
            tree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
            new JOptionPaneClickHandler().install(tree);

            // Expands the ancestors of the current path's node and preselects it.
            if (selectedNode != null) {
                TreePath selection = new TreePath(model
                        .getPathToRoot(selectedNode));
                tree.makeVisible(selection);
                tree.getSelectionModel().setSelectionPath(selection);
            }

            JScrollPane sp = new JScrollPane(tree);
            sp.setPreferredSize(new Dimension(500, 300));

            String title = CommitChart.resources
                    .getString("Filter.Choose_Subtask.Window_Title");
            String prompt = CommitChart.resources
                    .getString("Filter.Choose_Subtask.Window_Prompt");

            Object message = new Object[] { prompt, sp,
                    new JOptionPaneTweaker.MakeResizable() };
            int userChoice = JOptionPane.showConfirmDialog(this, message,
                title, JOptionPane.OK_CANCEL_OPTION);
            // Cancel, or OK with no selection, leaves the path field unchanged.
            if (userChoice != JOptionPane.OK_OPTION)
                return;

            TreePath path = tree.getSelectionPath();
            if (path == null)
                return;

            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path
                    .getLastPathComponent();
            // Every node copyNodes creates holds an EVTask; the String root is hidden, so the
            // selection is one of those.
            EVTask t = (EVTask) treeNode.getUserObject();
            pathField.setTask(t);
        }

        /**
         * Depth-first copy; a match deeper in a child's subtree wins over the child itself, and a
         * later sibling's match replaces an earlier one. For path "A/B", A's recursion returns the
         * A/B node, which becomes the result.
         */
        private DefaultMutableTreeNode copyNodes(DefaultMutableTreeNode dest,
                EVTask src, String selectedPath) {
            DefaultMutableTreeNode selectedNode = null;

            for (int i = 0; i < src.getNumChildren(); i++) {
                EVTask srcChild = src.getChild(i);
                DefaultMutableTreeNode destChild =
                        new DefaultMutableTreeNode(srcChild);
                dest.add(destChild);

                DefaultMutableTreeNode selectedDescendant =
                        copyNodes(destChild, srcChild, selectedPath);
                if (selectedDescendant != null)
                    selectedNode = selectedDescendant;
                else if (srcChild.getFullName().equals(selectedPath))
                    selectedNode = destChild;
            }

            return selectedNode;
        }

    }

    /**
     * Editable combo listing a blank entry and the sorted labels, while still accepting typed
     * labels absent from the list.
     */
    private class LabelSelector extends JComboBox implements ItemListener {

        private JCheckBox labelCheckbox;

        public LabelSelector(TaskFilterSetting fs, JCheckBox labelCheckbox) {
            // Case-insensitive ordering merges labels that differ only in case, keeping whichever
            // variant was added first.
            TreeSet labels = new TreeSet(String.CASE_INSENSITIVE_ORDER);
            collectLabelData(labels, taskList.getTaskRoot());
            // The blank first entry lets the user pick no label.
            addItem("");
            for (Object item : labels) {
                // Labels starting with an underscore are left out of the list.
                if (!((String) item).startsWith("_"))
                    addItem(item);
            }
            setEditable(true);
            this.labelCheckbox = labelCheckbox;
            // Added after the items, so the automatic selection of the first item does not touch
            // the checkbox.
            addItemListener(this);

            // Runs after the listener is added, so restoring a saved label also checks the box.
            if (fs != null && hasValue(fs.labelFilter))
                setSelectedItem(fs.labelFilter);
        }

        private void collectLabelData(TreeSet result, EVTask task) {
            List l = taskList.getLabelsForTask(task);
            if (l != null)
                result.addAll(l);

            // Children are visited last to first; the order only affects which case variant the
            // set keeps.
            for (int i = task.getNumChildren();  i-- > 0; )
                collectLabelData(result, task.getChild(i));
        }

        public String getLabel() {
            return StringUtils.asString(getSelectedItem());
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            // Picking the blank entry unchecks the box, and any non-blank label checks it.
            labelCheckbox.setSelected(hasValue(getLabel()));
        }

    }

}
