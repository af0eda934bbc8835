package name.mivitec.android.cppdroid.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.FirstInstall;
import name.mivitec.android.cppdroid.ModuleServer;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.ui.dialog.TypeTextDialogFragment;
import name.mivitec.android.ui.editor.CodeEditText;
import name.mivitec.clang.WorkerThread;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.IPathId;

/**
 * Shared setup of the main-screen tests: the first-run install is done, the screen is started and
 * its first project is open. Menu items are reached by their titles, as a user finds them.
 */
public abstract class MainScreen {
    @Rule
    public ModuleServer server = new ModuleServer();

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUp() throws Exception {
        FirstInstall.run();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        await(() -> title() != null && !busy());
        // The engine finishes with the start-up project, as while a user reads it, before a test
        // opens another one and so releases that project's data.
        settle();
    }

    @After
    public void tearDown() throws Exception {
        settle();
        controller.pause().stop().destroy();
    }

    /**
     * Waits, as a user reads, until the engine's workers have parsed what changed; they also read
     * headers from the app's data, which the server rule clears after the test.
     */
    protected static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ModuleServer.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof WorkerThread));
    }

    protected String title() {
        CharSequence title = activity.getSupportActionBar().getTitle();
        return title == null ? null : title.toString();
    }

    /** A progress or other dialog is still up. */
    protected boolean busy() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    protected CodeEditText editor() {
        return activity.findViewById(R.id.Main_editor);
    }

    protected MenuItem item(Menu menu, int title) {
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(title).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError(activity.getString(title));
    }

    /** The submenu reached from the toolbar through the given titles. */
    protected Menu subMenu(int... titles) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.Main_toolbar)).getMenu();
        for (int title : titles) {
            menu = item(menu, title).getSubMenu();
        }
        return menu;
    }

    /** Types into the editor at the cursor, as the keyboard does. */
    protected void type(String text) {
        editor().getText().replace(editor().getSelectionStart(), editor().getSelectionEnd(), text);
    }

    /** Enters the text into the open text dialog (search, file name, arguments) and presses OK. */
    protected void answer(String text) {
        activity.getSupportFragmentManager().executePendingTransactions();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        Dialog dialog = ((TypeTextDialogFragment) fragments.get(fragments.size() - 1)).getDialog();
        ((EditText) dialog.findViewById(name.mivitec.android.ui.R.id.TypeTextDialog_input)).setText(text);
        dialog.findViewById(name.mivitec.android.ui.R.id.TypeTextDialog_ok).performClick();
    }

    /** Answers a file dialog the screen started with the chosen folder and name. */
    protected void choose(Intent fileDialog, IPathId folder, String name) {
        Intent result = new Intent().putExtra("RESULT_FOLDER", folder)
                .putExtra("RESULT_NAME", name)
                .putExtra("FILE_SYSTEM_FACTORY", fileDialog.getSerializableExtra("FILE_SYSTEM_FACTORY"));
        shadowOf(activity).receiveResult(fileDialog, Activity.RESULT_OK, result);
    }

    /** Runs the screen, and the services it starts, until done holds. */
    protected void await(BooleanSupplier done) throws InterruptedException {
        try {
            ModuleServer.await(() -> {
                server.startServices();
                return done.getAsBoolean();
            });
        } catch (AssertionError e) {
            throw new AssertionError("title " + title() + ", toast " + ShadowToast.getTextOfLatestToast(), e);
        }
    }

    /** Writes a one-file project into the projects folder. */
    protected File writeProject(String name, String text) throws Exception {
        File dir = new File(App.getInstance().getProjectsDir(), name);
        dir.mkdirs();
        Files.write(new File(dir, name + ".cpp").toPath(), text.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** Writes a project and opens it through Project › Open › device. */
    protected File open(String name, String text) throws Exception {
        File dir = writeProject(name, text);
        choose(click(subMenu(R.string.Menu_project, R.string.Menu_open), R.string.Menu_open_fs), new AbsolutePathId(dir.getAbsolutePath()), name + ".cpp");
        await(() -> (name + ".cpp").equals(title()) && !busy());
        return dir;
    }

    /** Clicks the item and returns the activity it started, if any. */
    protected Intent click(Menu menu, int title) {
        ((MenuItemImpl) item(menu, title)).invoke();
        return shadowOf(activity).getNextStartedActivity();
    }
}
