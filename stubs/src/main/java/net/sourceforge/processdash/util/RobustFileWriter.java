// Stand-in for the host dashboard: a file writer that replaces the file only on close.
package net.sourceforge.processdash.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes to a temporary file beside the destination, and on {@link #close()} renames it over the
 * destination, so a failed write never leaves a half-written file.
 */
public class RobustFileWriter extends Writer {

    private final File dest;

    private final File temp;

    private final Writer out;

    public RobustFileWriter(File dest, String encoding) throws IOException {
        this.dest = dest;
        this.temp = new File(dest.getAbsoluteFile().getParentFile(), "tmp_" + dest.getName());
        this.out = new OutputStreamWriter(new FileOutputStream(temp), encoding);
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        out.write(cbuf, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
        Files.move(temp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
