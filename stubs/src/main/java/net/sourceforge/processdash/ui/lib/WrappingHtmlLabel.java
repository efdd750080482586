// Stand-in for the host dashboard: a read-only HTML text that wraps to its width.
package net.sourceforge.processdash.ui.lib;

import javax.swing.JEditorPane;

public class WrappingHtmlLabel extends JEditorPane {

    public WrappingHtmlLabel(String html) {
        super("text/html", html);
        setEditable(false);
        setBorder(null);
    }

}
