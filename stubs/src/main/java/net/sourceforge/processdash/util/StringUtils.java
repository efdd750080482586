// Stand-in for the host dashboard: string helpers.
package net.sourceforge.processdash.util;

import java.util.Collection;

public class StringUtils {

    /** True when the text is not null and not blank. */
    public static boolean hasValue(String s) {
        return (s != null && s.trim().length() > 0);
    }

    /** Every occurrence of find replaced; null text gives null. */
    public static String findAndReplace(String text, String find, String replace) {
        return (text == null ? null : text.replace(find, replace));
    }

    /** The items' texts with the separator between them; a null collection gives null. */
    public static String join(Collection items, String separator) {
        if (items == null)
            return null;
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first)
                result.append(separator);
            result.append(item);
            first = false;
        }
        return result.toString();
    }

    /** The object's text; null gives null. */
    public static String asString(Object o) {
        return (o == null ? null : o.toString());
    }

    /**
     * Escapes text for a quoted Java or JavaScript string literal: backslash, both quotes, line
     * breaks and tabs.
     */
    public static String javaEncode(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
            case '\\': result.append("\\\\"); break;
            case '"': result.append("\\\""); break;
            case '\'': result.append("\\'"); break;
            case '\n': result.append("\\n"); break;
            case '\r': result.append("\\r"); break;
            case '\t': result.append("\\t"); break;
            default: result.append(c);
            }
        }
        return result.toString();
    }
}
