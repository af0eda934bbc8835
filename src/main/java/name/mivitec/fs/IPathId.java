/*
 * Identifies a path whose absolute form and title may need the given file system to resolve.
 */
package name.mivitec.fs;

import java.io.Serializable;

public interface IPathId extends Serializable {
    String getAbsolutePath(FileSystem fileSystem) throws FileSystemException;
    String getTitle(FileSystem fileSystem) throws FileSystemException;
}
