/*
 * Exercises the main screen's project, file and edit menus, the resizable splitter used in its
 * layout, and what survives recreation of the activity. Tests use the inherited helpers to click
 * menu items, answer dialogs and wait until the screen is not busy. They then check the title, the
 * editor text and the files on disk under the app's projects directory. The title is the main
 * file's name, prefixed with "*" while edits are unsaved, and null when no project is open.
 * newProject drives the naming dialog shown by Project > New and is used by several tests.
 */
package name.mivitec.android.cppdroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.ui.ResizableLinearLayout;
import name.mivitec.android.ui.dialog.TypeTextDialogFragment;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.ChildPathId;

/** Project, file and edit menus of the main screen, its splitter, and its state across recreation. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenProjectTest extends MainScreen {

    /**
     * Reads the whole file as UTF-8 text.
     */
    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private void newProject(String name) {
        click(subMenu(R.string.Menu_project), R.string.Menu_new);
        // The dialog's view is the single text field for the name; the positive button confirms
        // it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void newProjectTakesTheTypedNameAndRefusesAnEmptyOne() throws Exception {
        // An empty name is refused, so no project is opened and the title stays null.
        newProject("");
        assertNull(title());

        // The name is cleaned before use: "My demo.cpp" yields the folder Mydemo with main file
        // Mydemo.cpp, with the space dropped and the extension not doubled.
        newProject("My demo.cpp");
        await(() -> "Mydemo.cpp".equals(title()));
        assertTrue(new File(App.getInstance().getProjectsDir(), "Mydemo/Mydemo.cpp").isFile());
    }

    @Test
    public void openFromTheDeviceThenReopenFromRecent() throws Exception {
        File dir = writeProject("hello", "int main() { return 0; }\n");
        // Opening from the device returns the file dialog intent, which choose answers with the
        // folder and the file name.
        Intent dialog = click(subMenu(R.string.Menu_project, R.string.Menu_open), R.string.Menu_open_fs);
        choose(dialog, new AbsolutePathId(dir.getAbsolutePath()), "hello.cpp");
        await(() -> "hello.cpp".equals(title()) && !busy());
        assertEquals("int main() { return 0; }\n", editor().getText().toString());
        // Saving before switching projects puts hello into the recent list.
        click(subMenu(R.string.Menu_project), R.string.Menu_save);
        await(() -> !busy());

        newProject("other");
        await(() -> "other.cpp".equals(title()));
        // The recent submenu is filled when the menu is built, so the menu is rebuilt before its
        // first entry, the last project opened, is invoked.
        activity.invalidateOptionsMenu();
        ((MenuItemImpl) subMenu(R.string.Menu_project, R.string.Menu_open, R.string.Menu_recent).getItem(0)).invoke();
        await(() -> "hello.cpp".equals(title()) && !busy());
    }

    @Test
    public void saveWritesTheEditedTextAndSaveAsCopiesTheProject() throws Exception {
        File dir = open("hello", "");
        type("int x;");
        // The "*" prefix marks the typed, unsaved change.
        assertEquals("*hello.cpp", title());
        click(subMenu(R.string.Menu_project), R.string.Menu_save);
        await(() -> "hello.cpp".equals(title()));
        assertEquals("int x;", read(new File(dir, "hello.cpp")));

        Intent saveAs = click(subMenu(R.string.Menu_project, R.string.Menu_save_as), R.string.Menu_save_as_fs);
        // Save-as into the projects directory under the name copy creates copy/copy.cpp and
        // switches the title to the copy.
        choose(saveAs, new AbsolutePathId(App.getInstance().getProjectsDir().getAbsolutePath()), "copy");
        await(() -> "copy.cpp".equals(title()) && !busy());
        assertEquals("int x;", read(new File(App.getInstance().getProjectsDir(), "copy/copy.cpp")));
    }

    @Test
    public void closeLeavesNoProjectAndCloseAndDeleteRemovesItsFolder() throws Exception {
        File dir = open("gone", "int y;\n");
        click(subMenu(R.string.Menu_project), R.string.Menu_closeDelete);
        // Close-and-delete asks for confirmation; the positive button deletes the folder and
        // closes the project.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !dir.exists() && !busy());
        assertNull(title());

        newProject("kept");
        await(() -> "kept.cpp".equals(title()));
        click(subMenu(R.string.Menu_project), R.string.Menu_close);
        assertNull(title());
        // Closing clears the editor as well as the title.
        assertEquals("", editor().getText().toString());

        // With no project open, a folder given by its parent and name still opens.
        File again = writeProject("again", "int z;\n");
        // A ChildPathId made from the parent directory and the folder name opens the project just
        // as an absolute path does.
        choose(click(subMenu(R.string.Menu_project, R.string.Menu_open), R.string.Menu_open_fs),
                new ChildPathId(new AbsolutePathId(again.getParent()), "again"), "again.cpp");
        await(() -> "again.cpp".equals(title()) && !busy());
    }

    @Test
    public void fileMenuAddsRenamesAndDeletesFilesAndTabsSwitchBetweenThem() throws Exception {
        File dir = open("multi", "int a;\n");
        TabLayout tabs = activity.findViewById(R.id.Main_tabs);

        click(subMenu(R.string.Menu_file), R.string.Menu_new);
        // The new-file dialog gets a bare name; the file created on disk is util.h, and it opens
        // in a second tab.
        answer("util");
        await(() -> new File(dir, "util.h").exists() && tabs.getTabCount() == 2 && !busy());
        // Typing goes into the newly selected tab, and switching tabs shows each file's own text.
        type("int b;");
        tabs.getTabAt(0).select();
        assertEquals("int a;\n", editor().getText().toString());
        tabs.getTabAt(1).select();
        assertEquals("int b;", editor().getText().toString());

        click(subMenu(R.string.Menu_file), R.string.Menu_rename);
        // Rename takes the full new name with its extension and replaces util.h on disk.
        answer("tools.hpp");
        await(() -> new File(dir, "tools.hpp").exists() && !busy());
        assertFalse(new File(dir, "util.h").exists());

        click(subMenu(R.string.Menu_file), R.string.Menu_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the current file is deleted its tab goes, and the editor shows the first file
        // again.
        await(() -> !new File(dir, "tools.hpp").exists() && tabs.getTabCount() <= 1 && !busy());
        assertEquals("int a;\n", editor().getText().toString());
    }

    @Test
    public void undoRedoAndSearchInTheEditor() throws Exception {
        type("int first;");
        type(" int second;");
        // Each type call is one undo step, so one undo removes " int second;" and redo restores
        // it.
        click(subMenu(R.string.Menu_edit), R.string.Menu_undo);
        assertEquals("int first;", editor().getText().toString());
        click(subMenu(R.string.Menu_edit), R.string.Menu_redo);
        assertEquals("int first; int second;", editor().getText().toString());

        editor().setSelection(0);
        click(subMenu(R.string.Menu_edit), R.string.Menu_search);
        // "second" spans indices 15 to 21 in "int first; int second;". The test expects selection
        // start 21 and end 15, so the match is selected from its end back to its start.
        answer("second");
        assertEquals(15, editor().getSelectionEnd());
        assertEquals(21, editor().getSelectionStart());
    }

    @Test
    public void splitterTakesAChildFromCodeAndDragsFromItsSize() {
        ResizableLinearLayout split = new ResizableLinearLayout(activity);
        split.setOrientation(LinearLayout.VERTICAL);
        BitmapDrawable bar = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // Both separator drawables are the same 8x8 bitmap.
        split.setSeparator(bar, bar);
        // The first child fills the space left over, while the panel added next keeps its own
        // height.
        split.addView(new View(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        TextView panel = new TextView(activity);
        panel.setText("panel");
        split.addView(panel);
        split.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        split.layout(0, 0, 400, 800);
        int height = panel.getHeight();
        // The layout places its separator between the two children, at index 1.
        View separator = split.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        // Dragging from y=4 to y=-6 moves the separator up 10 pixels, so the lower panel is
        // expected to grow by exactly 10.
        separator.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 4, 0));
        separator.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, -6, 0));
        assertEquals(height + 10, panel.getLayoutParams().height);
        // past the panel's far edge
        separator.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 2000, 0));
        // A drag far past the panel's far edge clamps its height to 0 rather than letting it go
        // negative.
        assertEquals(0, panel.getLayoutParams().height);
    }

    @Test
    public void openDialogKeepsItsMessageAcrossRecreation() throws Exception {
        click(subMenu(R.string.Menu_edit), R.string.Menu_search);
        controller.recreate();
        activity = controller.get();
        // Recreation restores the dialog fragment, and pending transactions are run so it can be
        // found by its tag.
        activity.getSupportFragmentManager().executePendingTransactions();
        Dialog dialog = ((TypeTextDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("search")).getDialog();
        assertEquals(activity.getString(R.string.SearchDialog_message),
                ((TextView) dialog.findViewById(name.mivitec.android.ui.R.id.TypeTextDialog_message)).getText().toString());
    }

    @Test
    public void projectAndEditorTextSurviveRecreation() throws Exception {
        open("kept", "int z;\n");
        // The text goes in at the start, ahead of the opened content, as the expected "//
        // note\nint z;\n" shows.
        type("// note\n");
        controller.recreate();
        activity = controller.get();
        await(() -> title() != null && !busy());
        // The unsaved marker and the unsaved text are both expected to survive recreation.
        assertEquals("*kept.cpp", title());
        assertEquals("// note\nint z;\n", editor().getText().toString());
    }
}
