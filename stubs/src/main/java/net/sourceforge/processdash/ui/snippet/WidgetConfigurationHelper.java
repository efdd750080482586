// Stand-in for the host dashboard: the settings of a widget and the pane that edits them.
package net.sourceforge.processdash.ui.snippet;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.sourceforge.processdash.i18n.Resources;
import net.sourceforge.processdash.util.StringUtils;
import net.sourceforge.processdash.util.XMLUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps the named settings of a widget, read from its parameters, and tells the listener of each
 * change. The pane is described by a class-path XML file:
 * 
 * <pre>
 * &lt;config&gt;
 *   &lt;setting name="NAME"&gt; &lt;option&gt;VALUE&lt;/option&gt; ... &lt;/setting&gt; ...
 * &lt;/config&gt;
 * </pre>
 * 
 * Each setting is shown as the bundle's {@code NAME_Label} beside an editable combo box offering
 * its options; the user may also type another value.
 */
public class WidgetConfigurationHelper {

    private final Map<String, String[]> options = new LinkedHashMap<String, String[]>();

    private final Map<String, String> values = new HashMap<String, String>();

    private final Resources resources;

    private final PropertyChangeListener listener;

    private final String[] names;

    public WidgetConfigurationHelper(String configUri, Resources resources,
            PropertyChangeListener listener, Map parameters, String[] names) {
        this.resources = resources;
        this.listener = listener;
        this.names = names;
        for (String name : names)
            values.put(name, (String) parameters.get(name));

        try (InputStream in = WidgetConfigurationHelper.class
                .getResourceAsStream(configUri)) {
            NodeList settings = XMLUtils.parse(in).getElementsByTagName(
                "setting");
            for (int i = 0; i < settings.getLength(); i++) {
                Element setting = (Element) settings.item(i);
                NodeList opts = setting.getElementsByTagName("option");
                String[] choices = new String[opts.getLength()];
                for (int j = 0; j < choices.length; j++)
                    choices[j] = opts.item(j).getTextContent().trim();
                options.put(setting.getAttribute("name"), choices);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read " + configUri, e);
        }
    }

    public Object get(String name) {
        return values.get(name);
    }

    /** The settings that have a value. */
    public Map getConfigurationParameters() {
        Map result = new HashMap();
        for (Map.Entry<String, String> e : values.entrySet())
            if (e.getValue() != null)
                result.put(e.getKey(), e.getValue());
        return result;
    }

    public void setConfigurationParameters(Map parameters) {
        for (String name : names)
            set(name, (String) parameters.get(name));
    }

    public Component getWidgetConfigurationPane() {
        JPanel pane = new JPanel(new GridLayout(0, 2, 10, 5));
        for (Map.Entry<String, String[]> e : options.entrySet()) {
            final String name = e.getKey();
            final JComboBox box = new JComboBox(e.getValue());
            box.setEditable(true);
            box.setSelectedItem(values.get(name));
            box.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    set(name, (String) box.getSelectedItem());
                }
            });
            pane.add(new JLabel(resources.getString(name + "_Label")));
            pane.add(box);
        }
        return pane;
    }

    private void set(String name, String value) {
        if (!StringUtils.hasValue(value))
            value = null;
        String old = values.put(name, value);
        if (old == null ? value != null : !old.equals(value))
            listener.propertyChange(new PropertyChangeEvent(this, name, old,
                    value));
    }

}
