/*
 * All three methods split at the later of the last '/' and the last '\\', so both separator styles
 * work. A null input gives null, and a string with no separator is all name with an empty path.
 */
package com.renlelia.qixin.utils;

/**
 * Splits a path string: "/a/b/c.txt" has name "c.txt", path "/a/b/" and extension "txt".
 */
public class FilenameUtils {

    private static int indexOfLastSeparator(String filename) {
        // Gives -1 when neither separator is present, so the +1 in the callers yields index 0.
        return Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
    }

    public static String getName(String filename) {
        if (filename == null) {
            return null;
        }
        return filename.substring(indexOfLastSeparator(filename) + 1);
    }

    /**
     * The directory part including its trailing separator, so getPath(p) + getName(p) is p.
     */
    public static String getPath(String filename) {
        if (filename == null) {
            return null;
        }
        return filename.substring(0, indexOfLastSeparator(filename) + 1);
    }

    /**
     * The text after the last dot of the name, without the dot; "" when there is none.
     */
    public static String getExtension(String filename) {
        if (filename == null) {
            return null;
        }
        String name = getName(filename);
        int dot = name.lastIndexOf('.');
        // Only the name is searched, so "/a.b/c" gives "". "x." also gives "", and ".bashrc" gives
        // "bashrc".
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
