// Stand-in for the host dashboard: the tree of hierarchy nodes with their template IDs.
package net.sourceforge.processdash.hier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import net.sourceforge.processdash.util.XMLUtils;

/**
 * A tree of named nodes, each with an optional template ID. {@link #load(File)} reads it from an
 * XML file whose document element is the root and whose nested {@code <node name="..."
 * templateID="...">} elements are the children, in order.
 */
public class DashHierarchy {

    private final Map<PropertyKey, String> templateIDs = new HashMap<PropertyKey, String>();

    private final Map<PropertyKey, List<PropertyKey>> children =
            new HashMap<PropertyKey, List<PropertyKey>>();

    public static DashHierarchy load(File xmlFile) throws IOException {
        try (InputStream in = new FileInputStream(xmlFile)) {
            Element root = XMLUtils.parse(in).getDocumentElement();
            DashHierarchy result = new DashHierarchy();
            result.addNodes(PropertyKey.ROOT, root);
            return result;
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            throw new IOException("Cannot read hierarchy " + xmlFile, e);
        }
    }

    private void addNodes(PropertyKey key, Element e) {
        if (e.hasAttribute(TEMPLATE_ATTR))
            templateIDs.put(key, e.getAttribute(TEMPLATE_ATTR));
        List<PropertyKey> kids = new ArrayList<PropertyKey>();
        children.put(key, kids);
        for (Element c : XMLUtils.getChildElements(e)) {
            if (NODE_TAG.equals(c.getTagName())) {
                PropertyKey child = new PropertyKey(key, c.getAttribute(NAME_ATTR));
                kids.add(child);
                addNodes(child, c);
            }
        }
    }

    /** The template ID of the node, or null when it has none. */
    public String getID(PropertyKey key) {
        return templateIDs.get(key);
    }

    public int getNumChildren(PropertyKey key) {
        List<PropertyKey> kids = children.get(key);
        return (kids == null ? 0 : kids.size());
    }

    public PropertyKey getChildKey(PropertyKey key, int i) {
        return children.get(key).get(i);
    }

    private static final String NODE_TAG = "node";

    private static final String NAME_ATTR = "name";

    private static final String TEMPLATE_ATTR = "templateID";
}
