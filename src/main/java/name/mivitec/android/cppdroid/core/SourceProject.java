/*
 * Keeps a project as a folder of C, C++ and header files on a file system built lazily from a
 * stored factory. newInstance records the primary file, then load lists the folder, wraps each
 * matching file in a SourceFile, moves the primary file to the front and flags the first entry
 * primary. save creates a missing folder, writes the modified sources and recomputes the modified
 * flag; saveAs first repoints every source at the new folder. build merges the project settings
 * into the build options and passes everything to ProjectBuilder.
 */
package name.mivitec.android.cppdroid.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.core.build.BuildOptions;
import name.mivitec.android.cppdroid.core.build.ProjectBuilder;
import name.mivitec.clang.Document;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.ChildPathId;
import name.mivitec.fs.FileEntry;
import name.mivitec.fs.FileSystem;
import name.mivitec.fs.FileSystemException;
import name.mivitec.fs.IFileSystemFactory;
import name.mivitec.fs.IPathId;
import name.mivitec.fs.ParentPathId;

/**
 * Project created by common user using Cppdroid.
 */
public class SourceProject implements Serializable, IProject {
    /**
     * The primary file's name without extension, set by setPrimaryFile; it also names the folder
     * created when the project folder is missing.
     */
    private String projectName;

    /**
     * Source files.
     * First file is the primary one.
     */
    protected List<Document> sourceFiles;

    /**
     * The path to the first (primary) source file.
     */
    private IPathId primaryFilePath;
    private AbsolutePathId folderPath;
    /**
     * Index into sourceFiles of the file being edited; a negative value means none.
     */
    private int currentIndex;

    private transient FileSystem fileSystem;
    private IFileSystemFactory fileSystemFactory;
    private boolean isModified;
    private ProjectSettings settings;

    /**
     * Builds the file system on first use and caches it. The field is transient, so the file
     * system is rebuilt after deserialization, and a build failure surfaces as a RuntimeException.
     */
    public FileSystem getFileSystem() {
        if (fileSystem == null) {
            try {
                fileSystem = fileSystemFactory.build();
            } catch (FileSystemException e) {
                throw new RuntimeException(e);
            }
        }
        return fileSystem;
    }

    @Override
    public IFileSystemFactory getFileSystemFactory() {
        return this.fileSystemFactory;
    }

    /**
     * Prettier title of the sketch: "Project#4275.cpp" -> "Project.cpp"
     *
     * @return
     */
    protected String prettifyTitle(String title) {
        // Cuts from the first '#' up to the last dot: "a#b.c.cpp" gives "a" plus ".cpp", that is
        // "a.cpp". Titles without '#' come back unchanged.
        int hashIndex = title.indexOf('#');
        int extensionIndex = title.lastIndexOf(".");
        return hashIndex >= 0 ? title.substring(0, hashIndex) + title.substring(extensionIndex, title.length()) : title;
    }

    /**
     * Uses the first source flagged primary, prettified, and gives "?" when none is flagged.
     */
    public String getTitle() {
        String title = "?";

        for (Document source : sourceFiles) {
            if (source.isPrimary()) {
                title = prettifyTitle(source.getFileTitle());
                break;
            }
        }

        return title;
    }

    public void setFileSystemFactory(IFileSystemFactory fileSystemFactory) {
        this.fileSystemFactory = fileSystemFactory;
        fileSystem = null; //to rebuild
    }

    /**
     * All source files of the project.
     *
     * @return
     */
    public List<Document> getSourceFiles() {
        return sourceFiles;
    }

    public IPathId getPrimaryFilePath() {
        return primaryFilePath;
    }

    public AbsolutePathId getFolderPath() {
        return folderPath;
    }

    /**
     * Name of the project - the primary file name without extension.
     *
     * @return
     */
    public String getName() {
        return projectName;
    }

    /**
     * Drops everything from the last dot on: "a.b.cpp" gives "a.b", and a name with no dot comes
     * back unchanged.
     */
    public static String stripExtension(String fullName) {
        int dotIndex = fullName.lastIndexOf(".");

        if (dotIndex >= 0)
            return fullName.substring(0, dotIndex);
        else
            return fullName;
    }

    /**
     * Sets primary file for the sketch, creating the project folder if missing.
     * If updatePrimary is set, the path of the first source file is reset to it.
     *
     * @param projectFolder
     * @param primaryFileName with extension
     * @param updatePrimary
     */
    @Override
    public void setPrimaryFile(AbsolutePathId projectFolder, String primaryFileName, boolean updatePrimary) throws FileSystemException {
        FileSystem fileSystem = getFileSystem();

        folderPath = projectFolder;
        String sketchName = stripExtension(primaryFileName);
        // A missing project folder is created inside its parent and named after the primary file
        // without its extension.
        if (!fileSystem.exists(folderPath)) {
            AbsolutePathId parentPath = new AbsolutePathId(fileSystem.getParentPath(folderPath));
            fileSystem.createFolder(parentPath, sketchName);
        }
        primaryFilePath = new ChildPathId(folderPath, primaryFileName);
        // Resetting the index to 0 is also what makes saveAs give the new primary title to the
        // first source.
        currentIndex = 0;
        projectName = sketchName;

        // The first source gets the new primary path only when asked; saveAs passes false and sets
        // every path itself.
        if (updatePrimary){
            if (getSourceFiles()!= null && getSourceFiles().size() > 0) {
                (getSourceFiles().get(0)).setFilePath(primaryFilePath);
            }
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * Returns null for a negative index; any other value must be a valid index into sourceFiles.
     */
    public Document getCurrentSourceFile() {
        return currentIndex >= 0 ? sourceFiles.get(currentIndex) : null;
    }

    public boolean isModified() {
        return isModified;
    }

    public void setModified(boolean modified) {
        isModified = modified;
    }

    /**
     * The factory is set first because setPrimaryFile needs the file system. setPrimaryFile runs
     * before load because load lists folderPath and looks for primaryFilePath.
     */
    public static SourceProject newInstance(AbsolutePathId projectFolder, String primaryFileName, IFileSystemFactory fileSystemFactory) throws FileSystemException {
        SourceProject instance = new SourceProject();
        instance.setFileSystemFactory(fileSystemFactory);

        instance.setPrimaryFile(projectFolder, primaryFileName, true);

        instance.load();

        return instance;
    }

    public String[] getExtensions() {
        return new String[]{"c", "cpp", "h", "hpp"};
    }

    public void load() throws FileSystemException {
        // Settings are reset to a fresh ProjectSettings on every load; no settings are read from
        // the folder here.
        settings = new ProjectSettings();

        FileSystem fileSystem = getFileSystem();
        List<FileEntry> fileEntries = fileSystem.listChildren(folderPath);

        sourceFiles = new ArrayList<Document>();
        String[] validExtensions = getExtensions();
        for (FileEntry fileEntry : fileEntries) {

            //skip files and folders starting with '.'
            //skip folders
            //skip settings file
            if (fileEntry.getName().startsWith(".") || fileEntry.isFolder() || fileEntry.getName().endsWith(".cdp"))
                continue;

            String fileTitle = fileEntry.getName();

            for (String extension : validExtensions) {
                // The match ignores case, so Main.CPP is taken with extension cpp and keeps its
                // own name.
                if (fileTitle.toLowerCase().endsWith("." + extension)) {
                    fileTitle = fileTitle.substring(0, fileTitle.length() - (extension.length() + 1));

                    SourceFile sourceFile = SourceFile.newInstance(folderPath, fileEntry.getName(), extension, fileSystemFactory, false);
                    sourceFiles.add(sourceFile);
                }
            }
        }

        //set main file
        for (int i = 1; i < sourceFiles.size(); i++) {
            Document sourceFile = sourceFiles.get(i);
            if (sourceFile.getFilePath().equals(primaryFilePath)) {
                Document mainFile = getSourceFiles().get(i);
                sourceFiles.remove(mainFile);
                sourceFiles.add(0, mainFile);
                break;
            }
        }

        // A folder with no matching sources, such as a new project's, gets its primary file as a
        // new, unsaved source.
        if (sourceFiles.isEmpty())
            insertCode(((ChildPathId) primaryFilePath).getTitle(), true);

        // The first source becomes current and is flagged primary, whether or not a file with the
        // primary path was found.
        setCurrentIndex(0);

        getCurrentSourceFile().setPrimary(true);

    }

    @Override
    public void removeCode(Document doc) {
        sourceFiles.remove(doc);
    }

    /**
     * The project counts as modified when at least one of its sources is.
     */
    protected void calcModified() {
        isModified = false;

        for (int i = 0; i < sourceFiles.size(); i++) {
            if (sourceFiles.get(i).isModified()) {
                isModified = true;
                break;
            }
        }
    }

    /**
     * Acts only when the folder is missing: it creates the folder and writes every source, and any
     * failure there becomes a RuntimeException.
     */
    protected void ensureExistence() throws FileSystemException {
        FileSystem fileSystem = getFileSystem();
        if (!fileSystem.exists(folderPath)) {
            try {
                ParentPathId folderParentPath = new ParentPathId(folderPath);
                getFileSystem().createFolder(folderParentPath, projectName);

                isModified = true;

                // we need sources to be immediately saved
                for (int i = 0; i < sourceFiles.size(); i++) {
                    sourceFiles.get(i).save();
                }

                calcModified();
            } catch (Exception e) {
                throw new RuntimeException("Failed to save sketch");
            }
        }
    }

    public IPathId getMainFilePath() {
        return primaryFilePath;
    }

    /**
     * Saves project's files to the correct location.
     */
    public boolean save() throws FileSystemException {
        ensureExistence();

        for (int i = 0; i < sourceFiles.size(); i++) {
            if (sourceFiles.get(i).isModified()) {
                // Each modified source gets the project's current factory before it is written,
                // which matters after saveAs has switched factories; a failure is rethrown as a
                // FileSystemException.
                try {
                    ((SourceFile) sourceFiles.get(i)).setFileSystemFactory(getFileSystemFactory());
                    sourceFiles.get(i).save();
                } catch (Exception e) {
                    throw e instanceof FileSystemException ? (FileSystemException) e : new FileSystemException(e);
                }
            }
        }

        calcModified();

        return true;
    }

    @Override
    public boolean saveAs(AbsolutePathId folderPath, String primaryFileTitle, IFileSystemFactory fileSystemFactory) throws FileSystemException {
        setFileSystemFactory(fileSystemFactory);

        setPrimaryFile(folderPath, primaryFileTitle, false);

        // Points each source at the new folder and marks it modified, so save writes every source.
        // Because setPrimaryFile reset the current index to 0, the first source takes
        // primaryFileTitle and the others keep their titles.
        for (int i = 0; i < getSourceFiles().size(); i++) {
            Document sourceFile = getSourceFiles().get(i);

            String title = i == getCurrentIndex() ? primaryFileTitle : sourceFile.getFileTitle();
            ((SourceFile) sourceFile).setFolderPath(this.folderPath);
            sourceFile.setFilePath(new ChildPathId(this.folderPath, title));
            sourceFile.setFileTitle(title);

            sourceFile.setModified(true);
        }

        boolean saved = save();

        // Leaves the first source's path equal to the project's primary path.
        if (getSourceFiles().size() > 0) {
            (getSourceFiles().get(0)).setFilePath(primaryFilePath);
        }

        return saved;
    }

    @Override
    public void insertCode(String fileTitle, boolean isPrimary) throws FileSystemException {
        // The extension is whatever follows the last dot: "util.h" gives "h", and a title with no
        // dot is used whole.
        String extension = fileTitle.substring(fileTitle.lastIndexOf(".") + 1);
        // The new source is read from disk if the file already exists, and otherwise its text
        // stays null until set. The current index is not changed.
        SourceFile sourceFile = SourceFile.newInstance(this.folderPath, fileTitle, extension, getFileSystemFactory(), isPrimary);
        sourceFiles.add(sourceFile);
    }

    @Override
    public ProjectSettings getSettings() {
        return settings;
    }

    @Override
    public void setSettings(ProjectSettings settings) {
        this.settings = settings;
    }

    @Override
    public String build(String[] env, BuildOptions buildOptions, boolean forceRebuild, ProjectBuilder.BuildCallbacks callbacks) throws RunnerException {
        callbacks.onProgress(10);

        // The first source's title is passed to the builder and returned on success; load keeps
        // the primary file in that slot.
        String sketchClassName = sourceFiles.get(0).getFileTitle();

        if (settings != null) {
            if (settings.getCompileCppOptions() != null) {
                // Each non-null settings list is appended to the matching build options list,
                // which is created when it is null; the options object passed in is changed in
                // place.
                if (buildOptions.getCompileOptions().getCppOptions() == null)
                    buildOptions.getCompileOptions().setCppOptions(new ArrayList<String>());

                buildOptions.getCompileOptions().getCppOptions().addAll(settings.getCompileCppOptions());
            }

            if (settings.getCompileCOptions() != null) {
                if (buildOptions.getCompileOptions().getcOptions() == null)
                    buildOptions.getCompileOptions().setcOptions(new ArrayList<String>());

                buildOptions.getCompileOptions().getcOptions().addAll(settings.getCompileCOptions());
            }

            if (settings.getLinkOptions() != null) {
                if (buildOptions.getLinkOptions().getOptions() == null)
                    buildOptions.getLinkOptions().setOptions(new ArrayList<String>());

                buildOptions.getLinkOptions().getOptions().addAll(settings.getLinkOptions());
            }
        }

        ProjectBuilder builder = new ProjectBuilder();

        // The builder also gets the app's SDK and build directories and the project folder, all as
        // absolute paths.
        boolean success = builder.build(this, env, buildOptions, App.getInstance().getSdkDir().getAbsolutePath(), folderPath.getAbsolutePath(), App.getInstance().getBuildDir().getAbsolutePath(), sketchClassName, forceRebuild, callbacks);
        if (success)
            return sketchClassName;
        else
            return null;
    }
}
