/*
 * Opens a project by loading the file's settings once and passing them to each registered factory
 * in turn. The first factory that accepts the file builds the project, and the settings are then
 * attached to it. A single instance is created lazily and shared, and the factory list is static,
 * so all callers go through the same factories.
 */
package name.mivitec.android.cppdroid.core;

import java.util.ArrayList;
import java.util.List;

import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.FileSystemException;
import name.mivitec.fs.IFileSystemFactory;

public class ProjectOpener {
    //singleton
    private static ProjectOpener instance;
    /**
     * Order decides priority: the tutorial factory is asked first, and the source factory, which
     * accepts every file, comes last as the fallback.
     */
    private static List<ProjectFactory> factories = new ArrayList<ProjectFactory>();
    static {
        factories.add(new TutorialProjectFactory());
        factories.add(new SourceProjectFactory());
    }

    public static ProjectOpener getInstance() {
        if (instance == null) {
            instance = new ProjectOpener();
        }

        return instance;
    }

    private ProjectSettingsStore settingsStore = new ProjectSettingsStore();

    public IProject openProject(IFileSystemFactory fileSystemFactory, AbsolutePathId path, String fileName) throws FileSystemException {
        IProject result = null;

        // Null when no settings file exists beside the source; that null is handed to the
        // factories unchanged.
        ProjectSettings settings = settingsStore.load(fileSystemFactory, path, fileName);

        for (ProjectFactory factory : factories) {
            if (factory.canOpen(fileSystemFactory, path, fileName, settings)) {
                result = factory.createProject(fileSystemFactory, path, fileName, settings);
                // The factory is not relied on to attach the settings, so they are set here, even
                // when they are null.
                result.setSettings(settings);
                // Stopping at the first match means later factories are never asked, so the source
                // factory always ends the loop at the latest.
                break;
            }
        }

        return result;
    }
}
