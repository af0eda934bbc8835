/*
 * Contract for project factories: the opener asks canOpen with the file's loaded settings, which
 * may be null, and on a true answer calls createProject with the same arguments.
 */
package name.mivitec.android.cppdroid.core;

import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.FileSystemException;
import name.mivitec.fs.IFileSystemFactory;

public interface ProjectFactory {
    boolean canOpen(IFileSystemFactory fileSystemFactory, AbsolutePathId path, String fileName, ProjectSettings settings) throws FileSystemException;
    IProject createProject(IFileSystemFactory fileSystemFactory, AbsolutePathId path, String fileName, ProjectSettings settings) throws FileSystemException;
}
