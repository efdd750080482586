// Stand-in for the host dashboard: named resource bundles from the class path.
package net.sourceforge.processdash.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import net.sourceforge.processdash.util.HTMLUtils;

/**
 * A resource bundle found on the class path by a dotted name: "Extras.License" loads
 * {@code Extras/License.properties}.
 */
public class Resources {

    private final ResourceBundle bundle;

    private Resources(String name) {
        this.bundle = ResourceBundle.getBundle(name, java.util.Locale.getDefault(),
            Resources.class.getClassLoader());
    }

    public static Resources getDashBundle(String name) {
        return new Resources(name);
    }

    /** The host's own small bundle of common terms (such as {@code CPI}). */
    public static Resources getGlobalBundle() {
        return new Resources(GLOBAL_BUNDLE);
    }

    /** @throws java.util.MissingResourceException when the key is missing */
    public String getString(String key) {
        return bundle.getString(key);
    }

    /** The string for the key, with HTML special characters escaped. */
    public String getHTML(String key) {
        return HTMLUtils.escapeEntities(getString(key));
    }

    /** The string for the key used as a {@link MessageFormat} pattern. */
    public String format(String key, Object... args) {
        return new MessageFormat(getString(key)).format(args);
    }

    private static final String GLOBAL_BUNDLE = "net.sourceforge.processdash.i18n.Global";
}
