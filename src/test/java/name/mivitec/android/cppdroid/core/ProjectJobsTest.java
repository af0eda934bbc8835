/*
 * Exercises project handling under Robolectric with real folders in the application's files
 * directory. It covers the file dialog in open and save modes, and creating, editing, saving and
 * reopening projects through ProjectOpener. It also covers adding, renaming and deleting sources,
 * copying a project to another folder, settings written by ProjectSettingsStore, undo and redo
 * history, text decoding, and the option list fragment. Most tests finish by reopening the project
 * from disk, so their assertions check what was written, not what the first IProject holds in
 * memory. The dialog helpers depend on order: each click that enters a folder needs awaitFolder
 * before listed reads the new rows.
 */
package name.mivitec.android.cppdroid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lamerman.FileDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.module.Library;
import name.mivitec.android.cppdroid.module.ModuleId;
import name.mivitec.android.cppdroid.ui.ProjectSettingsActivity;
import name.mivitec.android.cppdroid.ui.fragment.StringListListFragment;
import name.mivitec.android.ui.adapter.TabPagerAdapter;
import name.mivitec.clang.Document;
import name.mivitec.fs.ChildPathId;
import name.mivitec.fs.FileSystem;
import name.mivitec.fs.FileSystemException;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.JavaFileSystemFactory;

@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest {

    /**
     * mkdirs also creates missing parents, and its false result for an existing folder is ignored,
     * so tests that share a prefix such as "projects" simply reuse it.
     */
    private File newDir(String name) {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    /** Starts the file dialog as the main screen does (open: mode 1, save: mode 0). */
    private Activity startFileDialog(File start, int mode) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDialogActivity.class);
        // The folder is passed as an AbsolutePathId object, and the tests read RESULT_FOLDER back
        // as a serializable extra of the same type.
        intent.putExtra("START_PATH", new AbsolutePathId(start.getAbsolutePath()));
        intent.putExtra("SELECTION_MODE", mode);
        intent.putExtra("TITLE", "Open");
        // With folder selection off, clicking a folder enters it instead of returning it, which
        // the open test depends on when it clicks "hello".
        intent.putExtra("CAN_SELECT_DIR", false);
        // The open test expects notes.txt to be left out of the listing while hello.cpp is shown.
        intent.putExtra("FORMAT_FILTER", new String[]{"c", "cpp"});
        intent.putExtra("FILE_SYSTEM_FACTORY", new JavaFileSystemFactory());
        // setup() drives the activity through create, start and resume, and awaitFolder then waits
        // until the path label shows the start folder before the dialog is handed back.
        Activity dialog = Robolectric.buildActivity(FileDialogActivity.class, intent).setup().get();
        awaitFolder(dialog, start);
        return dialog;
    }

    private void awaitFolder(Activity dialog, File folder) throws Exception {
        TextView path = (TextView) dialog.findViewById(R.id.FileDialog_path);
        // Polls at most 500 times, sleeping 10 ms and idling the main looper each round so that
        // posted UI work runs; that is about five seconds in all, and the loop stops early once
        // the label matches.
        for (int i = 0; i < 500 && !folder.getAbsolutePath().equals(path.getText().toString()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If the label never matched, this assertion fails with both paths instead of letting the
        // test go on against a stale listing.
        assertEquals(folder.getAbsolutePath(), path.getText().toString());
    }

    private String listed(Activity dialog) {
        ListView list = (ListView) dialog.findViewById(R.id.FileDialog_list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row for each item, and every row is
            // cast to TextView; names are joined with spaces and the trailing one trimmed, giving
            // for example ".. hello".
            names.append(((TextView) list.getAdapter().getView(i, null, list)).getText()).append(' ');
        }
        return names.toString().trim();
    }

    private void click(Activity dialog, int position) {
        ListView list = (ListView) dialog.findViewById(R.id.FileDialog_list);
        // A null view and id 0 are enough to fire the list's item click listener for the given
        // position; in these listings position 0 is the ".." entry.
        list.performItemClick(null, position, 0);
    }

    @Test
    public void openDialogListsSourcesAndReturnsPickedFile() throws Exception {
        File root = newDir("open");
        File project = newDir("open/hello");
        new File(project, "hello.cpp").createNewFile();
        new File(project, "notes.txt").createNewFile();

        Activity dialog = startFileDialog(root, 1);
        // The start folder holds only the "hello" subfolder, so the rows are the parent entry
        // followed by that folder.
        assertEquals(".. hello", listed(dialog));
        // Row 1 is "hello", so this click enters the project folder, and awaitFolder waits for
        // that listing.
        click(dialog, 1);
        awaitFolder(dialog, project);
        assertEquals(".. hello.cpp", listed(dialog));
        // In open mode, clicking hello.cpp finishes the dialog with RESULT_OK and the folder, name
        // and factory as extras.
        click(dialog, 1);

        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(new AbsolutePathId(project.getAbsolutePath()), result.getSerializableExtra("RESULT_FOLDER"));
        assertEquals("hello.cpp", result.getStringExtra("RESULT_NAME"));
        assertTrue(result.getSerializableExtra("FILE_SYSTEM_FACTORY") instanceof JavaFileSystemFactory);
        // The returned folder and name are all that is needed to open the project, whose title is
        // the picked file name.
        IProject opened = ProjectOpener.getInstance().openProject(new JavaFileSystemFactory(), (AbsolutePathId) result.getSerializableExtra("RESULT_FOLDER"), "hello.cpp");
        assertEquals("hello.cpp", opened.getTitle());
    }

    @Test
    public void saveDialogRefusesEmptyNameAndReturnsTypedOne() throws Exception {
        File root = newDir("save");
        Activity dialog = startFileDialog(root, 0);
        EditText name = (EditText) dialog.findViewById(R.id.FileDialog_name);
        // A name that is only spaces must not be accepted, so the dialog is expected to stay open.
        name.setText("  ");
        dialog.findViewById(R.id.FileDialog_select).performClick();
        assertFalse(dialog.isFinishing());

        name.setText("copy");
        dialog.findViewById(R.id.FileDialog_select).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals("copy", shadowOf(dialog).getResultIntent().getStringExtra("RESULT_NAME"));
        // The test never navigates, so the result folder is the start folder.
        assertEquals(new AbsolutePathId(root.getAbsolutePath()), shadowOf(dialog).getResultIntent().getSerializableExtra("RESULT_FOLDER"));
    }

    /** As the main screen creates a project: an empty source in a new folder, then opened. */
    private IProject createProject(String name, String extension) throws Exception {
        // Each project gets the folder "projects/<name>" holding an empty "<name><extension>"
        // file, which is then opened as the primary file.
        File dir = newDir("projects/" + name);
        new File(dir, name + extension).createNewFile();
        return ProjectOpener.getInstance().openProject(new JavaFileSystemFactory(), new AbsolutePathId(dir.getAbsolutePath()), name + extension);
    }

    private IProject reopen(IProject project) throws Exception {
        // Builds a new IProject from the same factory, folder and title, so the assertions that
        // use it see only what was saved to disk.
        return ProjectOpener.getInstance().openProject(project.getFileSystemFactory(), project.getFolderPath(), project.getTitle());
    }

    /** As the main screen adds a file: created in the folder, then taken into the project. */
    private void addFile(IProject project, String name) throws Exception {
        // The file is created on disk before insertCode takes it into the project; the test below
        // expects a second call with the same name to throw FileSystemException.
        project.getFileSystem().createFile(project.getFolderPath(), name);
        project.insertCode(name, false);
    }

    private void edit(Document document, String text) {
        document.setProgram(text, 0);
        // Flags the document as modified as an editor change would; reopened documents are
        // expected to report isModified false.
        document.setModified(true);
    }

    @Test
    public void newCAndCppProjectsAreSavedAndReopened() throws Exception {
        IProject c = createProject("plain", ".c");
        assertEquals("plain.c", c.getTitle());
        // The extension comes back without its dot, as "c".
        assertEquals("c", c.getCurrentSourceFile().getExtension());

        IProject cpp = createProject("hello", ".cpp");
        assertEquals("cpp", cpp.getCurrentSourceFile().getExtension());
        edit(cpp.getCurrentSourceFile(), "int main() { return 0; }");
        cpp.save();
        IProject reopened = reopen(cpp);
        assertEquals("int main() { return 0; }", reopened.getCurrentSourceFile().getProgram());
        assertFalse(reopened.getCurrentSourceFile().isModified());
        // No settings were ever saved for this project, so reopening yields null settings.
        assertNull(reopened.getSettings());
    }

    @Test
    public void filesAreAddedRenamedAndDeletedAndTakenNamesRefused() throws Exception {
        IProject project = createProject("files", ".cpp");
        FileSystem fs = project.getFileSystem();
        addFile(project, "util.h");
        assertTrue(fs.exists(new ChildPathId(project.getFolderPath(), "util.h")));
        try {
            addFile(project, "util.h");
            fail("a taken name is refused");
        } catch (FileSystemException expected) {
        }
        addFile(project, "extra.c");

        // Index 0 is the primary files.cpp, so util.h sits at index 1 and extra.c at index 2.
        Document util = project.getSourceFiles().get(1);
        assertEquals(3, project.getSourceFiles().size());
        // Only the name changes, since the current extension is passed back in.
        util.renameTo("tools.h", util.getExtension());
        edit(util, "#pragma once");
        Document extra = project.getSourceFiles().get(2);
        // The file is removed from disk and from the project separately; the directory listing
        // checked below must then hold only the two remaining files.
        fs.delete(extra.getFilePath());
        project.removeCode(extra);
        project.save();

        IProject reopened = reopen(project);
        assertEquals(2, reopened.getSourceFiles().size());
        assertEquals("files.cpp", reopened.getSourceFiles().get(0).getFileTitle());
        assertEquals("tools.h", reopened.getSourceFiles().get(1).getFileTitle());
        assertEquals("#pragma once", reopened.getSourceFiles().get(1).getProgram());
        // File.list gives no order, so the names are sorted before they are compared.
        assertEquals(Arrays.asList("files.cpp", "tools.h"), sorted(new File(project.getFolderPath().getAbsolutePath()).list()));
    }

    private static java.util.List<String> sorted(String[] names) {
        // Arrays.asList is fixed-size but sortable, and sorting writes through to the array passed
        // in.
        java.util.List<String> list = Arrays.asList(names);
        Collections.sort(list);
        return list;
    }

    /** Save as copies every file into the new folder under the new primary name; delete removes the folder. */
    @Test
    public void projectIsSavedToAnotherFolderAndDeleted() throws Exception {
        IProject project = createProject("orig", ".cpp");
        FileSystem fs = project.getFileSystem();
        addFile(project, "part.h");
        edit(project.getCurrentSourceFile(), "int main() {}");

        File target = newDir("elsewhere");
        // The "copy" folder is created through the project's file system, and its path is taken
        // from the returned entry.
        AbsolutePathId copyFolder = fs.createFolder(new AbsolutePathId(target.getAbsolutePath()), "copy").getEntry().getPath();
        // After saveAs the project points at the new folder and new primary name, so reopen reads
        // the copy.
        project.saveAs(copyFolder, "copy.cpp", new JavaFileSystemFactory());
        assertEquals("copy.cpp", project.getTitle());
        assertEquals(copyFolder, project.getFolderPath());
        IProject copy = reopen(project);
        assertEquals("int main() {}", copy.getCurrentSourceFile().getProgram());
        // The copy holds part.h and the primary file under its new name, copy.cpp.
        assertEquals(Arrays.asList("copy.cpp", "part.h"), sorted(new File(target, "copy").list()));

        fs.delete(copy.getFolderPath());
        assertFalse(new File(target, "copy").exists());
        // Deleting the copy's folder must leave the original project's file in place.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "projects/orig/orig.cpp").exists());
    }

    @Test
    public void projectSettingsAreEditedAndReadBackFromTheCdp() throws Exception {
        Library library = new Library();
        library.setId(new ModuleId("minimath", "1.0", 1));
        App.getInstance().createRepository();
        // A fresh repository holding one library gives the settings screen's module list a single
        // row to select.
        App.getInstance().getRepository().getModules().add(library);
        IProject project = createProject("tuned", ".c");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProjectSettingsActivity.class);
        // The screen starts from empty ProjectSettings, so only the edits below end up in the
        // result.
        intent.putExtra("SETTINGS", new ProjectSettings());
        Activity screen = Robolectric.buildActivity(ProjectSettingsActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.ProjectSettings_cOptions)).setText("-O2 -Wall");
        ((EditText) screen.findViewById(R.id.ProjectSettings_linkOptions)).setText("-lm");
        TabPagerAdapter pages = (TabPagerAdapter) ((ViewPager) screen.findViewById(R.id.ProjectSettings_pager)).getAdapter();
        // Page 1 of the pager is the modules list, and its row 0 is the library added above.
        ListView modules = (ListView) pages.getVisiblePages().get(1);
        modules.performItemClick(null, 0, 0);
        screen.findViewById(R.id.ProjectSettings_okButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        project.setSettings(ProjectSettingsActivity.getSettingsFrom(shadowOf(screen).getResultIntent()));
        ProjectSettingsStore store = new ProjectSettingsStore();
        // Settings are written against the project's folder and primary name, and reopen must read
        // them back.
        store.save(project.getSettings(), project.getFileSystemFactory(), project.getFolderPath(), project.getTitle());
        ProjectSettings read = reopen(project).getSettings();
        // The option text is split on whitespace, so "-O2 -Wall" becomes the two entries "-O2" and
        // "-Wall".
        assertEquals(Arrays.asList("-O2", "-Wall"), read.getCompileCOptions());
        assertEquals(Arrays.asList("-lm"), read.getLinkOptions());
        // The C++ options were never edited and stay null instead of becoming an empty list.
        assertNull(read.getCompileCppOptions());
        assertEquals(Collections.singletonList(library.getId()), read.getRequirements());

        // Saving again replaces the settings file.
        read.setLinkOptions(Arrays.asList("-lpthread"));
        // Only the link options change here, and the reopened project must see the new value
        // rather than the first save's "-lm".
        store.save(read, project.getFileSystemFactory(), project.getFolderPath(), project.getTitle());
        assertEquals(Arrays.asList("-lpthread"), reopen(project).getSettings().getLinkOptions());
    }

    @Test
    public void firstEditAfterSaveCanBeUndone() throws Exception {
        IProject project = createProject("undo", ".cpp");
        Document source = project.getCurrentSourceFile();
        edit(source, "int a;");
        project.save();
        edit(source, "int b;");
        // Saving must not wipe the undo history, so the edit made after the save can still be
        // undone.
        assertTrue(source.canUndo());
    }

    @Test
    public void newEditAfterUndoLeavesNothingToRedo() throws Exception {
        Document source = createProject("redo", ".cpp").getCurrentSourceFile();
        edit(source, "one");
        edit(source, "two");
        // After pushHistorySansIndex(0) and an undo, a new edit is expected to leave nothing to
        // redo.
        source.pushHistorySansIndex(0);
        source.undo();
        edit(source, "three");
        assertFalse(source.canRedo());
    }

    @Test
    public void projectInAMissingFolderStartsWithItsPrimaryFile() throws Exception {
        // The "fresh" folder is never created, yet opening it must give a project titled by its
        // primary name that can be saved and reopened.
        File dir = new File(newDir("projects"), "fresh");
        IProject project = ProjectOpener.getInstance().openProject(new JavaFileSystemFactory(), new AbsolutePathId(dir.getAbsolutePath()), "fresh.cpp");
        assertEquals("fresh.cpp", project.getTitle());
        edit(project.getCurrentSourceFile(), "int main() {}");
        project.save();
        assertEquals("int main() {}", reopen(project).getCurrentSourceFile().getProgram());
    }

    @Test
    public void sourceThatDoesNotDecodeIsNotOpened() throws Exception {
        File dir = newDir("projects/latin");
        // The file starts with "//" and ends in a byte that the test expects the reader to reject,
        // so openProject must throw instead of opening altered text.
        java.nio.file.Files.write(new File(dir, "latin.c").toPath(), new byte[]{'/', '/', (byte) 0xe9});
        try {
            ProjectOpener.getInstance().openProject(new JavaFileSystemFactory(), new AbsolutePathId(dir.getAbsolutePath()), "latin.c");
            fail();
        } catch (FileSystemException expected) {
        }
    }

    @Test
    public void multiByteCharactersAcrossReadsAreKept() throws Exception {
        IProject project = createProject("wide", ".cpp");
        // 10239 spaces put the two-byte é at UTF-8 byte offsets 10239 and 10240, followed by the
        // three-byte €, so a read buffer of 10240 bytes would split é across two reads.
        String text = new String(new char[10239]).replace('\0', ' ') + "\u00e9\u20ac";
        edit(project.getCurrentSourceFile(), text);
        project.save();
        assertEquals(text, reopen(project).getCurrentSourceFile().getProgram());
    }

    @Test
    public void renamingOntoAFolderFails() throws Exception {
        IProject project = createProject("move", ".cpp");
        newDir("projects/move/sub");
        try {
            // A folder named "sub" already exists in the project folder, so this rename is
            // expected to fail.
            project.getCurrentSourceFile().renameTo("sub", "cpp");
            fail();
        } catch (FileSystemException expected) {
        }
        // After the failed rename the original source must still be in place.
        assertTrue(new File(project.getFolderPath().getAbsolutePath(), "move.cpp").exists());
    }

    @Test
    public void tutorialPositionSavedAsNoneLoadsAsNone() throws Exception {
        File dir = newDir("tutorial");
        AbsolutePathId path = new AbsolutePathId(dir.getAbsolutePath());
        TutorialSectionStore store = new TutorialSectionStore();
        store.saveCurrentSectionId(new JavaFileSystemFactory(), path, "t.cpp", 3);
        // Saving null after 3 must overwrite the stored section so that loading gives null, not 3.
        store.saveCurrentSectionId(new JavaFileSystemFactory(), path, "t.cpp", null);
        assertNull(store.loadCurrentSectionId(new JavaFileSystemFactory(), path, "t.cpp"));
    }

    @Test
    public void deletingTheLastCheckedOptionLeavesNoRowChecked() {
        Bundle args = new Bundle();
        args.putSerializable("EXTRA_LIST", new ArrayList<String>(Arrays.asList("-a", "-b", "-c")));
        StringListListFragment fragment = new StringListListFragment();
        fragment.setArguments(args);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView list = fragment.getView().findViewById(R.id.ListListFragment_listView);
        // Checks the last of the three rows, index 2.
        list.performItemClick(null, 2, 0);
        fragment.getView().findViewById(R.id.ListListFragment_delete).performClick();
        assertEquals(2, list.getAdapter().getCount());
        // Only two rows remain after the delete, so index 2 is past the end and must not be
        // reported as checked.
        assertFalse(list.isItemChecked(2));
    }
}
