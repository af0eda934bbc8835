/*
 * Builds tutorial projects for files whose settings name a learn module that the app repository
 * knows. The project takes its title from the best matching module. Its section tree and saved
 * position come from the sibling files read by TutorialSectionStore.
 */
package name.mivitec.android.cppdroid.core;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.module.LearnModule;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.FileSystemException;
import name.mivitec.fs.IFileSystemFactory;

public class TutorialProjectFactory implements ProjectFactory {
    /**
     * One store per factory, and ProjectOpener holds a single factory, so every tutorial open
     * reuses this store and its cached file system.
     */
    private TutorialSectionStore sectionStore = new TutorialSectionStore();

    @Override
    public IProject createProject(IFileSystemFactory fileSystemFactory, AbsolutePathId path, String fileName, ProjectSettings settings) throws FileSystemException {
        TutorialProject project = new TutorialProject();
        project.setFileSystemFactory(fileSystemFactory);

        // Relies on canOpen having seen non-null settings with a module id. Otherwise
        // getLearnModuleId would be called on null here.
        project.setTitle(App.getInstance().getRepository().<LearnModule>getBestAccording(settings.getLearnModuleId()).getTitle());
        // Null when the section file is missing or fails to load.
        TutorialSection root = sectionStore.loadRoot(fileSystemFactory, path, fileName);
        project.setRoot(root);

        Integer currentSectionId = sectionStore.loadCurrentSectionId(fileSystemFactory, path, fileName);
        if (currentSectionId != null) {
            // find returns null when no section matches, leaving the project without a current
            // section.
            project.setCurrentSection(root.find(currentSectionId));
        }

        // The primary file is set before load, and load then resets the source list and index.
        project.setPrimaryFile(path, fileName, true);
        project.load();

        return project;
    }

    @Override
    public boolean canOpen(IFileSystemFactory fileSystemFactory, AbsolutePathId path, String fileName, ProjectSettings settings) throws FileSystemException {
        // True only when settings exist, carry a module id and the repository reports at least one
        // module for that id. A missing settings file therefore falls through to the next factory.
        return settings != null && settings.getLearnModuleId() != null && App.getInstance().getRepository().getAccordingCount(settings.getLearnModuleId()) > 0;
    }
}
