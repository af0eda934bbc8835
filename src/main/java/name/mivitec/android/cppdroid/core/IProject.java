/*
 * Contract for a project made of source documents kept in one folder on a pluggable file system.
 * Callers read the source list and the index of the current document, change the primary file, add
 * or remove sources, and save the project in place or to a new folder and file system. Save
 * methods report file system failures by exception, and build reports through its callbacks.
 */
package name.mivitec.android.cppdroid.core;

import java.io.Serializable;
import java.util.List;

import name.mivitec.android.cppdroid.core.build.BuildOptions;
import name.mivitec.android.cppdroid.core.build.ProjectBuilder;
import name.mivitec.clang.Document;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.FileSystem;
import name.mivitec.fs.FileSystemException;
import name.mivitec.fs.IFileSystemFactory;
import name.mivitec.fs.IPathId;

public interface IProject extends Serializable {
    public List<Document> getSourceFiles();
    public String getTitle();

    /**
     * In SourceProject the result is the first source file's title when the build succeeds and
     * null when it fails.
     */
    String build(String[] env, BuildOptions buildOptions, boolean forceRebuild, ProjectBuilder.BuildCallbacks callbacks) throws RunnerException;

    public Document getCurrentSourceFile();
    public ProjectSettings getSettings();
    public AbsolutePathId getFolderPath();
    public IPathId getPrimaryFilePath();
    public FileSystem getFileSystem();
    public IFileSystemFactory getFileSystemFactory();
    public int getCurrentIndex();
    public void setCurrentIndex(int currentIndex);
    public boolean save() throws FileSystemException;
    public boolean saveAs(AbsolutePathId folderPath, String fileName, IFileSystemFactory fileSystemFactory) throws FileSystemException;
    public boolean isModified();
    public void setModified(boolean value);
    public void setSettings(ProjectSettings settings);

    public void setPrimaryFile(AbsolutePathId absolutePathId, String fileName, boolean doResetMainFile) throws FileSystemException;
    public void insertCode(String fileName, boolean doSetAsCurrent) throws FileSystemException;
    public void removeCode(Document doc);
}
