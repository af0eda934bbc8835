/*
 * Opens the installed example and tutorial through the Project menu and checks the tutorial view.
 * The checks cover the section tree, the heading rendered in the WebView, code snippets, previous
 * and next navigation, a section gated behind the tutorials feature, and the saved position that
 * survives a restart. Menu items are found by their visible titles, and each open waits for the
 * action bar title and then lets the engine settle. The first-run install and the started screen
 * come from MainScreen.
 */
package name.mivitec.android.cppdroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LearnMenuTest extends MainScreen {

    /** Closes the screen and starts it again, as a user reopens the app. */
    private void restart() throws Exception {
        // tearDown settles the workers and destroys the current activity. The new activity waits
        // only for a title, not for its dialogs to close.
        tearDown();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        await(() -> title() != null);
    }

    /**
     * The lookup uses literal title text, because the language and level menus ("C++", "Level:
     * Beginner") are matched by text. On a miss, the error lists every title the menu held.
     */
    private MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i);
        }
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(String.valueOf(menu.getItem(i).getTitle()));
        throw new AssertionError(title + " not in " + titles);
    }

    private void click(MenuItem item) {
        // invoke returns whether the item was handled, so a click with no effect fails here.
        assertTrue(((MenuItemImpl) item).invoke());
    }

    /** Project, then Examples or Tutorials, then language, level and module; waits for the project's title. */
    private void openModule(int menuTitle, String module, String title) throws Exception {
        Menu menu = item(((Toolbar) activity.findViewById(R.id.Main_toolbar)).getMenu(), activity.getString(R.string.Menu_project)).getSubMenu();
        // The path runs Examples or Tutorials, then C++, then Level: Beginner, then the module by
        // its display name.
        Menu level = item(item(item(menu, activity.getString(menuTitle)).getSubMenu(), "C++").getSubMenu(), "Level: Beginner").getSubMenu();
        click(item(level, module));
        // The title is the example's file name, or "tutorial/section" for a tutorial.
        await(() -> title.equals(String.valueOf(activity.getSupportActionBar().getTitle())));
        settle();
    }

    private void toolbarClick(int title) {
        click(item(((Toolbar) activity.findViewById(R.id.Main_toolbar)).getMenu(), activity.getString(title)));
    }

    private String page() throws Exception {
        settle();
        // Takes the last HTML loaded into the WebView and cuts the text between the first <h1> and
        // </h1>. The + 4 skips the opening tag.
        String html = shadowOf((WebView) activity.findViewById(R.id.Main_webView)).getLastLoadDataWithBaseURL().data;
        return html.substring(html.indexOf("<h1>") + 4, html.indexOf("</h1>"));
    }

    private String editorText() {
        return ((TextView) activity.findViewById(R.id.Main_editor)).getText().toString();
    }

    private String savedSection() throws Exception {
        // The .cds file beside the tutorial holds the saved section number as text.
        return new String(Files.readAllBytes(new File(App.getInstance().getTutorialsDir(), "cpp-basics#1#1/cpp-basics#1#1.cds").toPath()));
    }

    @Test
    public void examplesMenuOpensTheInstalledExample() throws Exception {
        openModule(R.string.Menu_examples, "Hello, world", "hello-world.cpp");
        assertTrue(editorText().contains("Hello, world!"));
    }

    @Test
    public void tutorialShowsItsTreeLessonsAndMovesBetweenSections() throws Exception {
        openModule(R.string.Menu_tutorials, "C++ basics", "C++ basics/C++ basics");
        assertEquals("C++ basics", page());
        ListView tree = (ListView) activity.findViewById(R.id.Main_tutorialNavigator);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tree.getAdapter().getCount(); i++) {
            rows.add(((TextView) tree.getAdapter().getView(i, null, tree).findViewById(R.id.tree_item_title)).getText().toString());
        }
        assertEquals(Arrays.asList("C++ basics", "What a program is", "A first program"), rows);

        // A null view is passed. Position 2 is "A first program", the third row of the tree.
        tree.performItemClick(null, 2, 0);
        assertEquals("A first program", page());
        assertTrue(editorText().contains("Hello from the tutorial!"));
        Spinner snippets = (Spinner) activity.findViewById(R.id.Main_codeSnippetSpinner);
        // The second snippet in the spinner is labelled "Code 2".
        assertEquals("Code 2", ((TextView) snippets.getAdapter().getView(1, null, snippets)).getText().toString());

        toolbarClick(R.string.Menu_navigation_prev);
        assertEquals("What a program is", page());
        // Sections are numbered from 1 in tree order: the chapter is 1 and "What a program is" is
        // 2, so moving back saved "2".
        assertEquals("2", savedSection());
        toolbarClick(R.string.Menu_navigation_next);
        assertEquals("A first program", page());

        // The fourth section opened without the tutorials feature offers it instead.
        toolbarClick(R.string.Menu_navigation_prev);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The offer dialog's title is the feature's product id, "tutorials". The page stays on "A
        // first program" behind it.
        assertEquals("tutorials", ((TextView) offer.findViewById(R.id.AdvancedFeatures_title)).getText().toString());
        assertEquals("A first program", page());

        // Reopened, the tutorial resumes at the saved section; the chapter's own entry is saved too.
        restart();
        // After the restart, the title shows the section that was current when the screen closed.
        openModule(R.string.Menu_tutorials, "C++ basics", "C++ basics/A first program");
        assertEquals("A first program", page());
        ((ListView) activity.findViewById(R.id.Main_tutorialNavigator)).performItemClick(null, 0, 0);
        assertEquals("1", savedSection());
        restart();
        openModule(R.string.Menu_tutorials, "C++ basics", "C++ basics/C++ basics");
    }
}
