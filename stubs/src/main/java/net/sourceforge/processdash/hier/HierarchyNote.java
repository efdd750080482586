// Stand-in for the host dashboard: a note attached to a task, as text or HTML.
package net.sourceforge.processdash.hier;

import net.sourceforge.processdash.util.HTMLUtils;

public class HierarchyNote {

    private String content;

    private String format;

    public String getContent() {
        return content;
    }

    /** The format is "text" or "html". */
    public String getFormat() {
        return format;
    }

    public void setContent(String content, String format) {
        this.content = content;
        this.format = format;
    }

    /** HTML content as is; text escaped, with line breaks kept as {@code <br>}. */
    public String getAsHTML() {
        if (content == null)
            return null;
        if (HTML_FORMAT.equals(format))
            return content;
        return HTMLUtils.escapeEntities(content).replace("\n", "<br>\n");
    }

    private static final String HTML_FORMAT = "html";
}
