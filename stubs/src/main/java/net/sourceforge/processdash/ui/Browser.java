// Stand-in for the host dashboard: maps local hrefs to the web server and opens them.
package net.sourceforge.processdash.ui;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.net.URI;

public class Browser {

    /** The web server's port; 8080 until the example host sets its own. */
    private static volatile int port = 8080;

    /** Sets the port of the local web server (the example host calls this). */
    public static void setPort(int newPort) {
        port = newPort;
    }

    /** "/x" gives "http://127.0.0.1:PORT/x"; a URL with a scheme is returned as is. */
    public static String mapURL(String href) {
        if (href.contains("://"))
            return href;
        return "http://127.0.0.1:" + port + (href.startsWith("/") ? "" : "/") + href;
    }

    /**
     * Opens the mapped URL with the desktop's browser where one can be used; otherwise (headless,
     * or no browser support) prints the URL on standard output.
     */
    public static void launch(String href) {
        String url = mapURL(href);
        try {
            if (!GraphicsEnvironment.isHeadless() && Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url.replace(" ", "%20")));
                return;
            }
        } catch (Exception e) {
            System.err.println("Could not open a browser: " + e);
        }
        System.out.println(url);
    }
}
