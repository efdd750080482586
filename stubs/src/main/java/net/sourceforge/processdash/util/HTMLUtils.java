// Stand-in for the host dashboard: HTML and URL helpers.
package net.sourceforge.processdash.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HTMLUtils {

    /** Escapes &amp;, &lt;, &gt;, double and single quotes; null gives null. */
    public static String escapeEntities(String text) {
        if (text == null)
            return null;
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&': result.append("&amp;"); break;
            case '<': result.append("&lt;"); break;
            case '>': result.append("&gt;"); break;
            case '"': result.append("&quot;"); break;
            case '\'': result.append("&#39;"); break;
            default: result.append(c);
            }
        }
        return result.toString();
    }

    /** URL-encodes text (UTF-8, spaces as "+"). */
    public static String urlEncode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    /** Appends "?name=value", or "&amp;name=value" when the URL already has a query. */
    public static void appendQuery(StringBuffer url, String name, String value) {
        url.append(url.indexOf("?") == -1 ? '?' : '&').append(urlEncode(name)).append('=')
                .append(urlEncode(value == null ? "" : value));
    }

    /** The URL with "name=value" added to its query. */
    public static String appendQuery(String url, String name, String value) {
        StringBuffer result = new StringBuffer(url);
        appendQuery(result, name, value);
        return result.toString();
    }

    public static String cssLinkHtml(String href) {
        return "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + escapeEntities(href)
                + "\">\n";
    }

    public static String scriptLinkHtml(String href) {
        return "<script type=\"text/javascript\" src=\"" + escapeEntities(href)
                + "\"></script>\n";
    }
}
