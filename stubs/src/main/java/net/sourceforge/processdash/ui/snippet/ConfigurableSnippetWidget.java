// Stand-in for the host dashboard: a widget whose settings the user can change in a pane.
package net.sourceforge.processdash.ui.snippet;

import java.awt.Component;
import java.util.Map;

public interface ConfigurableSnippetWidget {

    /** The current settings, as parameters that {@link #setConfigurationParameters} restores. */
    Map getConfigurationParameters();

    /** A pane editing the settings of the widget last built; edits apply to it at once. */
    Component getWidgetConfigurationPane();

    void setConfigurationParameters(Map parameters);

}
