// Stand-in for the host dashboard: an error a web script reports as an HTTP status.
package net.sourceforge.processdash.net.http;

import java.io.IOException;

public class TinyCGIException extends IOException {

    private final int status;

    private final String title;

    private final String text;

    public TinyCGIException(int status, String title) {
        this(status, title, null);
    }

    public TinyCGIException(int status, String title, String text) {
        super(status + " " + title + (text == null ? "" : ": " + text));
        this.status = status;
        this.title = title;
        this.text = text;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    /** The longer explanation, or null. */
    public String getText() {
        return text;
    }
}
