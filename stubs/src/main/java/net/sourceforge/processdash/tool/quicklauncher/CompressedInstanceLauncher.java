// Stand-in for the host dashboard: tells whether the dataset was opened from a compressed file.
package net.sourceforge.processdash.tool.quicklauncher;

public class CompressedInstanceLauncher {

    /**
     * This stand-in opens datasets only from a folder (see the example host), never from
     * compressed data.
     */
    public static boolean isRunningFromCompressedData() {
        return false;
    }
}
