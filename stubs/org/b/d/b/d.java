/* Stand-in for the mapsforge map renderer (no package serves it under the names the app calls):
 * the map database. a(File) opens a .map file: it opens when the file starts with the mapsforge
 * magic "mapsforge binary OSM". */
package org.b.d.b;

import java.io.File;
import java.io.FileInputStream;

public class d {
    public static final String MAGIC = "mapsforge binary OSM";

    /** The result of opening a file; a() tells whether it opened. */
    public static class Result {
        private final boolean success;

        Result(boolean success) { this.success = success; }

        public boolean a() { return success; }
    }

    public Result a(File file) {
        byte[] head = new byte[MAGIC.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            return new Result(in.read(head) == head.length && new String(head, "US-ASCII").equals(MAGIC));
        } catch (Exception e) {
            return new Result(false);
        }
    }
}
