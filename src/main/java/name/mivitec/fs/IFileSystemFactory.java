/*
 * Creates file systems, and reports on or tears down the setup they need; every implementation is
 * serializable.
 */
package name.mivitec.fs;

import java.io.Serializable;

public interface IFileSystemFactory extends Serializable {
    boolean isInit() throws FileSystemException;
    void deinit() throws FileSystemException;
    FileSystem build() throws FileSystemException;
}
