/* Stand-in for the mapsforge map renderer (no registry here serves this version of it):
 * the map database. openFile(File) opens a .map file: it opens when the file starts with the mapsforge
 * magic "mapsforge binary OSM". */
package org.mapsforge.map.reader;

import java.io.File;
import java.io.FileInputStream;

public class MapDatabase {
    public static final String MAGIC = "mapsforge binary OSM";

    /** The result of opening a file; isSuccess() tells whether it opened. */
    public static class FileOpenResult {
        private final boolean success;

        FileOpenResult(boolean success) { this.success = success; }

        public boolean isSuccess() { return success; }
    }

    /**
     * Reads only the magic and closes the file again; mapsforge's database keeps it open and
     * checks the whole header.
     */
    public FileOpenResult openFile(File file) {
        byte[] head = new byte[MAGIC.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            return new FileOpenResult(in.read(head) == head.length && new String(head, "US-ASCII").equals(MAGIC));
        } catch (Exception e) {
            return new FileOpenResult(false);
        }
    }
}
