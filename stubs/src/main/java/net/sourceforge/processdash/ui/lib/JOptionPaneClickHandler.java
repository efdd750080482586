// Stand-in for the host dashboard: a double click that presses OK in the enclosing option pane.
package net.sourceforge.processdash.ui.lib;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class JOptionPaneClickHandler extends MouseAdapter {

    public void install(Component c) {
        c.addMouseListener(this);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() != 2)
            return;
        JOptionPane pane = (JOptionPane) SwingUtilities.getAncestorOfClass(
            JOptionPane.class, e.getComponent());
        if (pane != null)
            pane.setValue(JOptionPane.OK_OPTION);
    }

}
