/*
 * Finds where the extension of a file name or path begins.
 */
package app.util;

public class FileTypeUtils {

    /**
     * The index of the dot before the file name's extension, or -1 when the name has none.
     */
    public static int indexOfExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A dot before the last slash belongs to a folder name, so "a.b/c" gives -1 while
        // "dir/c.mp4" gives 5; a name with no dot gives -1.
        return dot > fileName.lastIndexOf('/') ? dot : -1;
    }
}
