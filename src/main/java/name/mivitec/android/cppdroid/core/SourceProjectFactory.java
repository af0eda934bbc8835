/*
 * Builds a plain SourceProject through SourceProject.newInstance and ignores the settings. Because
 * canOpen returns true for every input, this factory must stay last in ProjectOpener's list, or
 * the factories after it would never be tried.
 */
package name.mivitec.android.cppdroid.core;

import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.FileSystemException;
import name.mivitec.fs.IFileSystemFactory;

/**
 * Fallback factory: accepts any file and opens it as a plain source project.
 */
public class SourceProjectFactory implements ProjectFactory {
    @Override
    public IProject createProject(IFileSystemFactory fileSystemFactory, AbsolutePathId path, String fileName, ProjectSettings settings) throws FileSystemException {
        return SourceProject.newInstance(path, fileName, fileSystemFactory);
    }

    @Override
    public boolean canOpen(IFileSystemFactory fileSystemFactory, AbsolutePathId path, String fileName, ProjectSettings settings) {
        return true;
    }
}
