// Stand-in for the host dashboard: an invisible option pane item that adjusts the pane's dialog.
package net.sourceforge.processdash.ui.lib;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Put among the message objects of a JOptionPane; once shown, it adjusts the dialog holding it.
 */
public abstract class JOptionPaneTweaker extends JComponent {

    @Override
    public void addNotify() {
        super.addNotify();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Window w = SwingUtilities.getWindowAncestor(JOptionPaneTweaker.this);
                if (w instanceof JDialog)
                    doTweak((JDialog) w);
            }
        });
    }

    protected abstract void doTweak(JDialog dialog);

    /** Lets the user resize the dialog. */
    public static class MakeResizable extends JOptionPaneTweaker {
        protected void doTweak(JDialog dialog) {
            dialog.setResizable(true);
        }
    }

}
