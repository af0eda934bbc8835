/*
 * Read-only metadata for a file or folder: path, name, size and folder flag.
 */
package name.mivitec.fs;

public interface FileEntry {

    AbsolutePathId getPath();

    String getName();

    long getSize();

    boolean isFolder()
            throws FileSystemException;
}
