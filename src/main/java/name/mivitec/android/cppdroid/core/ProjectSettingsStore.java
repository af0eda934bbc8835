/*
 * Reads and writes a project's settings as JSON in a sibling file whose name is the source name
 * with its extension stripped and ".cdp" appended. Each call builds its own file system from the
 * given factory and shares only the Gson instance.
 */
package name.mivitec.android.cppdroid.core;

import com.google.gson.Gson;

import name.mivitec.fs.ChildPathId;
import name.mivitec.fs.FileSystemException;
import name.mivitec.fs.FileSystem;
import name.mivitec.fs.IFileSystemFactory;
import name.mivitec.fs.IPathId;

public class ProjectSettingsStore {
    public Gson gson;

    public ProjectSettingsStore() {
        initGson();
    }

    private void initGson() {
        gson = new Gson();
    }

    /**
     * Whatever SourceProject.stripExtension returns for the path, with ".cdp" added after it.
     */
    public static String getSettingsFileName(String sourcePath) throws FileSystemException {
        return SourceProject.stripExtension(sourcePath) + ".cdp";
    }

    /**
     * Returns null when no settings file exists. Malformed JSON is not caught here, so Gson's
     * parse exception reaches the caller.
     */
    public ProjectSettings load(IFileSystemFactory fileSystemFactory, IPathId path, String fileName) throws FileSystemException {
        ProjectSettings result = null;

        final FileSystem fileSystem = fileSystemFactory.build();

        String settingsFileName = getSettingsFileName(fileName);
        ChildPathId childPathId = new ChildPathId(path, settingsFileName);

        if (fileSystem.exists(childPathId)) {
            String json = fileSystem.getFile(childPathId).read();
            result = gson.fromJson(json, ProjectSettings.class);
        }

        return result;
    }

    /**
     * Writes the whole settings object as JSON, replacing any file already there.
     */
    public void save(ProjectSettings settings, IFileSystemFactory fileSystemFactory, IPathId path, String fileName) throws FileSystemException {
        final FileSystem fileSystem = fileSystemFactory.build();

        String settingsFileName = getSettingsFileName(fileName);
        ChildPathId childPathId = new ChildPathId(path, settingsFileName);
        // The old file is deleted before the new one is created, so a failure in createFile or
        // write leaves no settings file.
        if (fileSystem.exists(childPathId))
            fileSystem.delete(childPathId);

        fileSystem.createFile(path, settingsFileName).write(gson.toJson(settings));
    }
}
