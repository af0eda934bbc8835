/*
 * Tests the recent-projects list, with the test class acting as the HistoryListener that records
 * clicked entries and names every factory "Device", so menu titles read "Device/<short path>". A
 * restart is simulated by calling saveHistory on one helper and loadHistory on a new helper over
 * the same preferences. populateMenu then fills a submenu, and clicking its items reaches
 * onHistoryItemClick.
 */
package name.mivitec.android.cppdroid.helper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.SubMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import name.mivitec.fs.IFileSystemFactory;
import name.mivitec.fs.JavaFileSystemFactory;

@RunWith(RobolectricTestRunner.class)
public class RecentHelperTest implements RecentHelper.HistoryListener {
    private final List<RecentHelper.HistoryItem> clicked = new ArrayList<>();

    @Override
    public boolean onHistoryItemClick(MenuItem item, RecentHelper.HistoryItem historyItem) {
        clicked.add(historyItem);
        return true;
    }

    @Override
    public String getFactoryTitle(IFileSystemFactory factory) {
        return "Device";
    }

    private RecentHelper newHelper(SharedPreferences preferences) {
        // JavaFileSystemFactory is the only file system offered, so stored entries naming any
        // other factory class cannot be matched.
        return new RecentHelper(this, preferences, Collections.<IFileSystemFactory>singletonList(new JavaFileSystemFactory()));
    }

    private SubMenu menuOf(RecentHelper helper, Context context) throws Exception {
        SubMenu menu = new MenuBuilder(context).addSubMenu("Recent");
        helper.populateMenu(menu);
        return menu;
    }

    /** Newest first, a reopened entry moves to the top, at most five, and all of it survives a restart. */
    @Test
    public void recentListKeepsOrderAcrossRestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = context.getSharedPreferences("RECENT", Context.MODE_PRIVATE);
        RecentHelper helper = newHelper(preferences);
        for (String name : new String[]{"a", "b", "c", "d", "e", "f"}) {
            // Six entries, a to f, are added in order, one more than the five the list keeps.
            helper.addHistoryItem("/p/" + name, name + ".cpp", new JavaFileSystemFactory());
        }
        // Re-adding c moves it to the top instead of adding a duplicate.
        helper.addHistoryItem("/p/c", "c.cpp", new JavaFileSystemFactory());
        helper.saveHistory();

        RecentHelper restarted = newHelper(preferences);
        restarted.loadHistory();
        SubMenu menu = menuOf(restarted, context);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        // After f the list holds f e d c b, since a is dropped at the limit of five; re-adding c
        // gives c f e d b, and the order survives the reload.
        assertEquals("[Device/c.cpp, Device/f.cpp, Device/e.cpp, Device/d.cpp, Device/b.cpp]", titles.toString());

        ((MenuBuilder) menu).performItemAction(menu.getItem(1), 0);
        assertEquals("/p/f", clicked.get(0).folderPath);
        assertEquals(JavaFileSystemFactory.class, clicked.get(0).fileSystemFactory.getClass());
    }

    /** An entry stored with a file path comes back as that file's folder. */
    @Test
    public void storedFilePathLoadsAsItsFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir(), "proj");
        File file = new File(dir, "proj.c");
        dir.mkdirs();
        file.createNewFile();
        SharedPreferences preferences = context.getSharedPreferences("RECENT2", Context.MODE_PRIVATE);
        RecentHelper helper = newHelper(preferences);
        // The entry is stored with the file's path, not its folder's.
        helper.addHistoryItem(file.getAbsolutePath(), "proj.c", new JavaFileSystemFactory());
        helper.saveHistory();

        RecentHelper restarted = newHelper(preferences);
        restarted.loadHistory();
        SubMenu menu = menuOf(restarted, context);
        ((MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
        // After the reload, the clicked entry carries the folder that holds the file.
        assertEquals(dir.getAbsolutePath(), clicked.get(0).folderPath);
    }

    /** An entry whose file system is no longer offered is left out instead of breaking the list. */
    @Test
    public void entryOfAnUnknownFileSystemIsDropped() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = context.getSharedPreferences("RECENT3", Context.MODE_PRIVATE);
        // The stored keys are written by hand in the helper's layout, with a count and indexed
        // keys, and name a factory class that is not offered.
        preferences.edit().putInt("COUNT", 1).putString("FILE_SYSTEM_FACTORY_CLASS_0", "gone.Factory")
                .putString("PATH_0", "/p/a").putString("SHORT_PATH_0", "a.cpp").commit();

        RecentHelper helper = newHelper(preferences);
        helper.loadHistory();
        helper.addHistoryItem("/p/b", "b.cpp", new JavaFileSystemFactory());
        // Only the entry added afterwards is listed, so the unknown one was dropped without
        // breaking the load.
        assertEquals(1, menuOf(helper, context).size());
    }
}
