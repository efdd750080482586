// Stand-in for the host dashboard: file and stream helpers.
package net.sourceforge.processdash.util;

import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    /** Reads the stream to its end, closing it afterwards when asked. */
    public static byte[] slurpContents(InputStream in, boolean close) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            if (close && in != null)
                in.close();
        }
    }
}
