/*
 * Persists two things per tutorial file: the section tree as JSON in a sibling ".cdt" file, and
 * the current section id as decimal text in a ".cds" file. Each public method first stores the
 * given file-system factory. The file system is then built from that factory on first use and kept
 * in a field for later calls. After the tree is deserialized, parent links are restored, and
 * untitled lesson snippets get numbered names from a string resource.
 */
package name.mivitec.android.cppdroid.core;

import java.text.MessageFormat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.module.PolymorphicAdapter;
import name.mivitec.fs.ChildPathId;
import name.mivitec.fs.FileSystem;
import name.mivitec.fs.FileSystemException;
import name.mivitec.fs.IFileSystemFactory;
import name.mivitec.fs.IPathId;

public class TutorialSectionStore {
    public Gson gson;
    private IFileSystemFactory fileSystemFactory;
    private FileSystem fileSystem;
    /**
     * Read once from the app's string resources in the constructor, so a store can only be built
     * once the App instance exists.
     */
    private String snippetNameTemplate;

    public TutorialSectionStore() {
        initGson();
        snippetNameTemplate = App.getInstance().getString(R.string.snippet_name_template);
    }

    /**
     * A concrete subclass of PolymorphicAdapter fixed to TutorialSection, registered for that type
     * in initGson.
     */
    public static class TutorialSectionAdapter extends PolymorphicAdapter<TutorialSection> {}

    private void initGson() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(TutorialSection.class, new TutorialSectionAdapter());
        gson = builder.create();
    }

    /**
     * Needs fileSystemFactory to be set already; each public method sets it before calling here.
     * Once built, the file system is reused.
     */
    private FileSystem getFileSystem() throws FileSystemException {
        if (this.fileSystem == null)
            this.fileSystem = this.fileSystemFactory.build();

        return this.fileSystem;
    }

    private String replaceExtension(String realPath, String newExtension) throws FileSystemException {
        return SourceProject.stripExtension(realPath) + newExtension;
    }

    /**
     * Section-tree file: the stripped name plus ".cdt".
     */
    private String getSectionFileName(String path) throws FileSystemException {
        return replaceExtension(path, ".cdt");
    }

    /**
     * Current-position file: the stripped name plus ".cds".
     */
    private String getIndexFileName(String path) throws FileSystemException {
        return replaceExtension(path, ".cds");
    }

    /**
     * Returns null when no position file exists.
     */
    public Integer loadCurrentSectionId(IFileSystemFactory fileSystemFactory, IPathId tutorialPath, String fileName) throws FileSystemException {
        this.fileSystemFactory = fileSystemFactory;

        final String indexFileName = getIndexFileName(fileName);
        final ChildPathId childPathId = new ChildPathId(tutorialPath, indexFileName);
        if (!getFileSystem().exists(childPathId)) return null;

        String content = getFileSystem().getFile(childPathId).read();
        // For content "12" this returns 12. parseInt does not trim, so a trailing newline or any
        // non-digit text throws NumberFormatException, which this method does not catch.
        return Integer.parseInt(content);
    }

    public void saveCurrentSectionId(IFileSystemFactory fileSystemFactory, IPathId tutorialPath, String fileName, Integer currentSectionId) throws FileSystemException {
        this.fileSystemFactory = fileSystemFactory;

        final String indexFileName = getIndexFileName(fileName);
        final ChildPathId childPathId = new ChildPathId(tutorialPath, indexFileName);

        // The old file is removed before the new one is written, so a null id clears any earlier
        // position.
        if (getFileSystem().exists(childPathId))
            getFileSystem().delete(childPathId);

        // A null id leaves no file, which loadCurrentSectionId reads as no saved position.
        if (currentSectionId != null)
            getFileSystem().createFile(tutorialPath, indexFileName).write(String.valueOf(currentSectionId));
    }

    /**
     * Returns null both when the file is missing and when anything fails while parsing or
     * post-processing the tree. The stack trace is printed and the error is not rethrown.
     */
    public TutorialSection loadRoot(IFileSystemFactory fileSystemFactory, IPathId tutorialPath, String fileName) throws FileSystemException {
        this.fileSystemFactory = fileSystemFactory;

        TutorialSection result;

        final String sectionFileName = getSectionFileName(fileName);
        final ChildPathId childPathId = new ChildPathId(tutorialPath, sectionFileName);

        if (!getFileSystem().exists(childPathId)) return null;

        String json = getFileSystem().getFile(childPathId).read();
        try {
            result = gson.fromJson(json, TutorialSection.class);
            // Parents are linked before snippets are named.
            linkParents(result);
            // Runs inside the try, so a ClassCastException from a node that is neither a chapter
            // nor a lesson also makes the whole load return null.
            nameUntitledSources(result);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }

        return result;
    }

    /**
     * Walks chapters depth first and also sets each child's parent as it goes. Any node that is
     * not a chapter is treated as a lesson.
     */
    private void nameUntitledSources(TutorialSection parent) {
        if (parent instanceof TutorialChapter) {
            final TutorialChapter chapter = (TutorialChapter) parent;
            if(chapter.getChildren() != null) {
                for (TutorialSection child : chapter.getChildren()) {
                    child.setParent(parent);
                    nameUntitledSources(child);
                }
            }
        } else {
            final TutorialLesson lesson = (TutorialLesson) parent;
            if(lesson.getSources() != null) {
                for (int i = 0; i < lesson.getSources().size(); i++) {
                    // Numbers come from list position, not from a count of untitled snippets. With
                    // sources [titled, untitled], the second gets snippetNameTemplate formatted
                    // with argument 2.
                    if (lesson.getSources().get(i).getTitle() == null)
                        lesson.getSources().get(i).setTitle(MessageFormat.format(snippetNameTemplate, i + 1));
                }
            }
        }
    }

    /**
     * Depth first, each chapter child gets its parent set. Lessons are leaves, and a null children
     * list is skipped.
     */
    private void linkParents(TutorialSection parent) {
        if (parent instanceof TutorialChapter) {
            final TutorialChapter chapter = (TutorialChapter) parent;
            if(chapter.getChildren() != null) {
                for (TutorialSection child : chapter.getChildren()) {
                    child.setParent(parent);
                    linkParents(child);
                }
            }
        }
    }
}
