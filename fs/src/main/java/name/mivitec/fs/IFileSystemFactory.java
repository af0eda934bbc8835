/*
 * Serializable factory: checks readiness, builds a FileSystem, and returns a start path given a
 * default.
 */
package name.mivitec.fs;

import java.io.Serializable;

public interface IFileSystemFactory extends Serializable {
    boolean isInit() throws FileSystemException;
    FileSystem build() throws FileSystemException;
    String getStartPath(String defaultPath);
}
