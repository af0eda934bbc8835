/*
 * Drives the add-ons screen against the ModuleServer rule. The screen lists server libraries,
 * examples and tutorials on three pager pages beside the installed modules, lets the user pick an
 * action on each row, and hands the job to InstallService when Update is pressed. Each test seeds
 * App's installed repository before it builds the activity, then polls with ModuleServer.await,
 * because the lists load asynchronously. Device-like spinner selection is switched on for the
 * whole class and switched off afterwards, and each activity is torn down by closeScreen.
 */
package name.mivitec.android.cppdroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.ModuleServer;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.init.InstallService;
import name.mivitec.android.cppdroid.module.Library;
import name.mivitec.android.cppdroid.module.Module;
import name.mivitec.android.cppdroid.module.ModuleAction;
import name.mivitec.android.cppdroid.module.ModuleId;
import name.mivitec.android.cppdroid.module.ModuleListItemWithAction;
import name.mivitec.android.cppdroid.module.Repository;
import name.mivitec.android.ui.adapter.TabPagerAdapter;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddonsActivityTest {
    /**
     * Spinners select as on a device (after layout, with the selected view) instead of
     * Robolectric's default of calling the listener at once with no view.
     */
    @BeforeClass
    public static void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void defaultSpinnerSelection() {
        // Clearing the property keeps the device-like spinner selection from carrying into later
        // test classes in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Rule
    public ModuleServer server = new ModuleServer();

    /**
     * Each test assigns this field, and closeScreen dereferences it, so every test must build the
     * activity.
     */
    private ActivityController<AddonsActivity> controller;

    /**
     * The screen leaves, so its install listener leaves the (static) event bus.
     */
    @After
    public void closeScreen() {
        controller.pause().stop().destroy();
    }

    /**
     * An installed library, with one file in its folder.
     */
    private static Library installedLibrary(String name, String version, int intVersion) throws Exception {
        // The install path comes from the id set here. The file inside gives the folder content,
        // so later asserts can show the whole folder was removed.
        Library library = new Library();
        library.setId(new ModuleId(name, version, intVersion));
        File file = new File(library.getInstallPath(), "include/old.h");
        // mkdirs creates both the install folder and its include subfolder.
        file.getParentFile().mkdirs();
        file.createNewFile();
        return library;
    }

    private static ListView page(AddonsActivity activity, int index) {
        // The pager's adapter stays null until the module list has loaded, so this returns null
        // and callers poll for a result.
        TabPagerAdapter pages = (TabPagerAdapter) ((ViewPager) activity.findViewById(R.id.Modules_pager)).getAdapter();
        // The index counts only visible pages, so disabling a page shifts the indexes of the pages
        // after it.
        return pages == null ? null : (ListView) pages.getVisiblePages().get(index);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ModuleListItemWithAction item = (ModuleListItemWithAction) list.getAdapter().getItem(i);
            // Each row becomes "display string:action", for example "minimath 1.0:UPDATE".
            titles.add(item.getModule().getId().getDisplayString() + ":" + item.getAction());
        }
        return titles;
    }

    @Test
    public void listsServerModulesThenInstallsUpdatesAndRemoves() throws Exception {
        Library oldMath = installedLibrary("minimath", "1.0", 1);
        Library gone = installedLibrary("oldlib", "0.9", 1);
        // The fresh repository's module list is filled directly, before the activity is built and
        // reads it.
        App.getInstance().createRepository();
        App.getInstance().getRepository().getModules().addAll(Arrays.<Module>asList(oldMath, gone));

        controller = Robolectric.buildActivity(AddonsActivity.class).setup();
        AddonsActivity activity = controller.get();
        ModuleServer.await(() -> page(activity, 0) != null && page(activity, 0).getAdapter() != null);

        ListView libraries = page(activity, 0);
        // Installed minimath has intVersion 1 and the server offers a newer one (2, per the later
        // asserts), so the row shows UPDATE. The server lacks oldlib, so it shows NO_ACTION. The
        // example and the tutorial are not installed, so they show INSTALL.
        assertEquals(Arrays.asList("minimath 1.0:UPDATE", "oldlib 0.9:NO_ACTION"), titles(libraries));
        assertEquals(Arrays.asList("hello-world 1:INSTALL"), titles(page(activity, 1)));
        assertEquals(Arrays.asList("cpp-basics 1:INSTALL"), titles(page(activity, 2)));

        // the user picks "remove" for the library the server no longer has
        View row = libraries.getChildAt(1);
        // Child 1 is oldlib's row, which relies on both rows having been laid out.
        Spinner actions = row.findViewById(R.id.ModuleListItem_action);
        // The row's spinner is taken to offer REMOVE then NO_ACTION, so this selects index 0.
        actions.setSelection(Arrays.asList(ModuleAction.REMOVE, ModuleAction.NO_ACTION).indexOf(ModuleAction.REMOVE));
        // With device-like selection the listener runs later, after layout, so the test polls for
        // the changed action.
        ModuleServer.await(() -> titles(libraries).contains("oldlib 0.9:REMOVE"));

        // Robolectric only records the started service. The test builds InstallService from the
        // recorded intent and creates it, so the job actually runs.
        activity.findViewById(R.id.Modules_update).performClick();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(InstallService.class.getName(), started.getComponent().getClassName());
        ServiceController<InstallService> service = Robolectric.buildService(InstallService.class, started).create();
        try {
            // The activity finishes once the install ends. Destroying the service in finally also
            // runs when the wait times out.
            ModuleServer.await(activity::isFinishing);
        } finally {
            service.destroy();
        }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Both old folders are gone: minimath was replaced by version 2 and oldlib was removed.
        assertFalse(oldMath.getInstallPath().exists());
        assertFalse(gone.getInstallPath().exists());
        // The new library, example and tutorial each unpack into their own directory, in a folder
        // named by the id path.
        assertTrue(new File(App.getInstance().getSdkTempDir(), "minimath#1.0#2/include/minimath.h").isFile());
        assertTrue(new File(App.getInstance().getExamplesDir(), "hello-world#1#1/hello-world#1#1.cpp").isFile());
        assertTrue(new File(App.getInstance().getTutorialsDir(), "cpp-basics#1#1/cpp-basics#1#1.cdt").isFile());
        Repository installed = App.getInstance().getRepository();
        // Only intVersion 2 of minimath remains, oldlib is gone, and the three modules are
        // minimath, hello-world and cpp-basics.
        assertNotNull(installed.getBestAccording(new ModuleId("minimath", "1.0", 2)));
        assertNull(installed.getBestAccording(new ModuleId("minimath", "1.0", 1)));
        assertNull(installed.getBestAccording(new ModuleId("oldlib", null, null)));
        assertEquals(3, installed.getModules().size());
        assertTrue(App.getInstance().getRepositoryFile().exists());
    }

    @Test
    public void aDisabledPageLeavesThePager() throws Exception {
        App.getInstance().createRepository();
        controller = Robolectric.buildActivity(AddonsActivity.class).setup();
        AddonsActivity activity = controller.get();
        // The test waits for the first page before disabling it, because the pages exist only
        // after loading.
        ModuleServer.await(() -> page(activity, 0) != null && page(activity, 0).getAdapter() != null);
        ViewPager pager = activity.findViewById(R.id.Modules_pager);
        View libraries = page(activity, 0);
        View examples = page(activity, 1);
        ((TabPagerAdapter) pager.getAdapter()).setPageEnabled(0, false);
        assertNull(libraries.getParent());
        assertEquals(pager, examples.getParent());
    }

    @Test
    public void serverDownShowsTheFailureAndKeepsTheScreenEmpty() throws Exception {
        // The server stops before the activity exists, so the module list load fails.
        server.stop();
        App.getInstance().createRepository();

        controller = Robolectric.buildActivity(AddonsActivity.class).setup();
        AddonsActivity activity = controller.get();
        // The failure toast arrives asynchronously.
        ModuleServer.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(activity.getString(R.string.Init_error), ShadowToast.getTextOfLatestToast());
        // No pages were ever created, and the result stays canceled.
        assertNull(page(activity, 0));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
