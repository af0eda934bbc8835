/*
 * Metadata for one entry: name, parent path, size and directory flag.
 */
package name.mivitec.fs;

public interface FileInfo {

    String getName();

    String getParentPath();

    long getSize();

    boolean isDirectory() throws FileSystemException;
}
