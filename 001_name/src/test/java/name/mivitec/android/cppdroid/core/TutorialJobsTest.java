package name.mivitec.android.cppdroid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.ModuleServer;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.helper.ExamplesMenuHelper;
import name.mivitec.android.cppdroid.init.ActivityInstallListener;
import name.mivitec.android.cppdroid.init.InstallService;
import name.mivitec.android.cppdroid.init.InstallServiceConnection;
import name.mivitec.android.cppdroid.module.Demo;
import name.mivitec.android.cppdroid.module.IModuleJob;
import name.mivitec.android.cppdroid.module.InstallModulesByModuleClassJob;
import name.mivitec.android.cppdroid.module.LearnModule;
import name.mivitec.android.cppdroid.module.ModuleJobList;
import name.mivitec.android.cppdroid.module.Tutorial;
import name.mivitec.android.cppdroid.module.TutorialCodeAdapter;
import name.mivitec.android.ui.editor.DefaultTheme;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.JavaFileSystemFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeViewList;

@RunWith(RobolectricTestRunner.class)
public class TutorialJobsTest {
    @Rule
    public ModuleServer server = new ModuleServer();

    private Activity activity;
    private ExamplesMenuHelper menuHelper = new ExamplesMenuHelper();

    /**
     * Installs the server's examples and tutorials through the install service, as the first run does.
     */
    @Before
    public void installLearnModules() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        InstallServiceConnection connection = new InstallServiceConnection(
                new ActivityInstallListener(activity, false, R.string.Init_error_no_internet));
        ServiceController<InstallService> service = Robolectric.buildService(InstallService.class).create();
        connection.subscribe();
        try {
            connection.install(new ModuleJobList(new IModuleJob[]{
                    new InstallModulesByModuleClassJob(Demo.class), new InstallModulesByModuleClassJob(Tutorial.class)}));
            ModuleServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            connection.unsubscribe();
            service.destroy();
        }
        assertEquals(activity.getString(R.string.Init_finished), ShadowToast.getTextOfLatestToast());
    }

    /** The main screen's submenu (examples or tutorials), built from the installed modules of the class. */
    private SubMenu menu(Class<? extends LearnModule> moduleClass) {
        SubMenu menu = new PopupMenu(activity, new View(activity)).getMenu().addSubMenu("menu");
        menuHelper.populateMenu(menu, App.getInstance().getRepository().findModules(moduleClass), item -> true);
        return menu;
    }

    /** The first item under language, then level; the main screen opens the file it carries. */
    private IProject openFirst(SubMenu menu) throws Exception {
        MenuItem language = menu.getItem(0);
        assertEquals("C++", language.getTitle().toString());
        MenuItem level = language.getSubMenu().getItem(0);
        assertEquals("Level: Beginner", level.getTitle().toString());
        File file = menuHelper.getFileExtra(level.getSubMenu().getItem(0));
        return ProjectOpener.getInstance().openProject(new JavaFileSystemFactory(), new AbsolutePathId(file.getParent()), file.getName());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void examplesMenuListsTheExampleAndOpensItsProject() throws Exception {
        SubMenu examples = menu(Demo.class);
        assertEquals("Hello, world", examples.getItem(0).getSubMenu().getItem(0).getSubMenu().getItem(0).getTitle().toString());

        IProject project = openFirst(examples);

        assertFalse(project instanceof TutorialProject);
        assertEquals("hello-world.cpp", project.getTitle());
        assertEquals(1, project.getSourceFiles().size());
    }

    @Test
    public void tutorialTreeLessonsAndCurrentSection() throws Exception {
        TutorialProject tutorial = (TutorialProject) openFirst(menu(Tutorial.class));
        assertEquals("C++ basics", tutorial.getTitle());
        assertNull(tutorial.getCurrentSection());

        // The main screen's tree: the chapter's own entry, then its lessons.
        InMemoryTreeStateManager<TutorialSection> state = new InMemoryTreeStateManager<>();
        TutorialTreeBuilder builder = new TutorialTreeBuilder(new pl.polidea.treeview.b<TutorialSection>(state));
        TutorialTreeAdapter adapter = new TutorialTreeAdapter(activity, state, 32);
        adapter.setTheme(new DefaultTheme());
        List<TutorialSection> clicked = new ArrayList<>();
        adapter.setClickListener(info -> clicked.add(info.getId()));
        TreeViewList tree = new TreeViewList(activity, null);
        tree.setAdapter(adapter);
        builder.setCurrentSection(tutorial.getRoot());
        builder.rebuild();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, tree).findViewById(R.id.tree_item_title)).getText().toString());
        }
        assertEquals(Arrays.asList("C++ basics", "What a program is", "A first program"), rows);

        // A lesson: its HTML and code files, as the main screen resolves them under the install folder.
        tree.performItemClick(null, 2, 0);
        TutorialLesson lesson = (TutorialLesson) clicked.get(0);
        File lessonDir = new File(App.getInstance().getTutorialsDir(), "cpp-basics#1#1/" + lesson.getPath());
        assertTrue(read(new File(lessonDir, lesson.getTutorialPath())).contains("<h1>A first program</h1>"));
        TutorialCodeAdapter codes = new TutorialCodeAdapter(activity, lesson.getSources());
        codes.setTheme(new DefaultTheme());
        assertEquals("Code 2", ((TextView) codes.getView(1, null, tree)).getText().toString());
        assertTrue(read(new File(lessonDir, lesson.getSources().get(0).getPath())).contains("Hello from the tutorial!"));

        // Previous and next go by id; the chapter's entry keeps the chapter's id, so the saved
        // current section (the main screen's <folder>.tmp, kept as <folder>.cds) reopens there.
        assertEquals("What a program is", tutorial.getRoot().find(lesson.getId() - 1).getTitle());
        assertNull(tutorial.getRoot().find(lesson.getId() + 1));
        tree.performItemClick(null, 0, 0);
        File folder = App.getInstance().getRepository().findModules(Tutorial.class).get(0).getInstallPath();
        new TutorialSectionStore().saveCurrentSectionId(tutorial.getFileSystemFactory(),
                new AbsolutePathId(folder.getAbsolutePath()), folder.getName() + ".tmp", clicked.get(1).getId());
        TutorialProject reopened = (TutorialProject) openFirst(menu(Tutorial.class));
        assertSame(reopened.getRoot(), reopened.getCurrentSection());
        assertEquals("What a program is", reopened.getRoot().find(reopened.getCurrentSection().getId() + 1).getTitle());
    }
}
