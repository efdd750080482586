// Stand-in for the host dashboard: a Swing Box built from a list of items.
package net.sourceforge.processdash.ui.lib;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;

/**
 * A box whose items are components, strings (shown as labels), integers (struts of that many
 * pixels) or {@link #GLUE}.
 */
public class BoxUtils extends Box {

    /** Item that stretches to take up the free space. */
    public static final Object GLUE = new Object();

    public BoxUtils(int axis, Object... items) {
        super(axis);
        for (Object item : items)
            add(toComponent(axis, item));
    }

    public static BoxUtils hbox(Object... items) {
        return new BoxUtils(BoxLayout.LINE_AXIS, items);
    }

    private static Component toComponent(int axis, Object item) {
        if (item == GLUE)
            return (axis == BoxLayout.LINE_AXIS ? createHorizontalGlue()
                    : createVerticalGlue());
        if (item instanceof Integer) {
            int size = (Integer) item;
            return (axis == BoxLayout.LINE_AXIS ? createHorizontalStrut(size)
                    : createVerticalStrut(size));
        }
        if (item instanceof Component)
            return (Component) item;
        return new JLabel(String.valueOf(item));
    }

    /** A horizontal box. */
    public static class HBox extends BoxUtils {
        public HBox(Object... items) {
            super(BoxLayout.LINE_AXIS, items);
        }
    }

}
