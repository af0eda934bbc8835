/*
 * Keeps a most-recent-first list of opened locations, each tied to the file-system factory that
 * reaches it, capped at maxHistorySize entries. The list is written to SharedPreferences as a
 * count plus three indexed keys per entry, and reloaded by mapping stored factory class names back
 * to the factories given to the constructor. populateMenu turns the entries into menu items, and
 * clicks are forwarded with their entry to the HistoryListener. saveHistory and loadHistory do
 * nothing when no listener is set.
 */
package name.mivitec.android.cppdroid.helper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.SubMenu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.FileSystem;
import name.mivitec.fs.FileSystemException;
import name.mivitec.fs.IFileSystemFactory;

/**
 * Recently opened/saved files helper
 */
public class RecentHelper {

    private HistoryListener listener;
    /**
     * Keyed by class name so loadHistory can resolve stored names; if two factories share a class,
     * the later one in the constructor's list replaces the earlier.
     */
    private final Map<String, IFileSystemFactory> factoriesByClass = new HashMap<String, IFileSystemFactory>();
    /**
     * The history is written as the whole content of this preferences object, since saveHistory
     * clears every key before writing.
     */
    private SharedPreferences preferences;
    /**
     * Serializable so an entry can be carried as an Intent extra on its menu item.
     */
    public static class HistoryItem implements Serializable {
        public IFileSystemFactory fileSystemFactory;
        public String folderPath;
        public String shortFilename;
        public HistoryItem(){}
        public HistoryItem(String folderPath, String shortFilename, IFileSystemFactory fileSystemFactory){
            this();
            this.folderPath=folderPath;
            this.shortFilename=shortFilename;
            this.fileSystemFactory=fileSystemFactory;
        }
        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so items that are equal also hash equally.
            return (folderPath + fileSystemFactory.getClass().getName()).hashCode();
        }
            @Override
            public String toString() {
                return "HistoryItem{" +
                        "fileSystemFactory=" + fileSystemFactory +
                        ", folderPath='" + folderPath + '\'' +
                        ", shortFilename='" + shortFilename + '\'' +
                        '}';
            }
            /**
             * Identity is the folder path plus the factory's class; shortFilename is ignored, so
             * two files in one folder on the same file system count as one entry.
             */
            @Override
        public boolean equals(Object o) {
            return o != null && o instanceof HistoryItem && ((HistoryItem) o).fileSystemFactory.getClass() == fileSystemFactory.getClass() && ((HistoryItem) o).folderPath.equals(folderPath);
        }
    }
    /**
     * A null value disables the cap. Lowering it trims the list only on the next addHistoryItem.
     */
    public Integer maxHistorySize = 5;
    private List<HistoryItem> history = new ArrayList<HistoryItem>();

    public RecentHelper(HistoryListener listener, SharedPreferences preferences, List<IFileSystemFactory> fileSystemFactories) {
        this.listener = listener;
        this.preferences = preferences;
        for (IFileSystemFactory factory : fileSystemFactories) {
            factoriesByClass.put(factory.getClass().getName(), factory);
        }
    }

    /**
     * Clears only the in-memory list; stored preferences stay unchanged until saveHistory runs.
     */
    public void clearHistory() {
        history.clear();
    }

    /**
     * The match ignores shortFilename, so any entry with the same folder and factory class is
     * removed. Returns false when there is no such entry.
     */
    public boolean removeHistoryItem(String folderPath, String shortFilename, IFileSystemFactory fileSystemFactory) {
        HistoryItem item = new HistoryItem(folderPath, shortFilename, fileSystemFactory);
        int index = history.indexOf(item);
        if (index < 0)
            return false;
        history.remove(index);
        return true;
    }

    public void addHistoryItem(String folderPath, String shortFilename, IFileSystemFactory fileSystemFactory) {
        HistoryItem newItem = new HistoryItem(folderPath, shortFilename, fileSystemFactory);
        // An existing entry for the same folder and factory class is replaced, so it moves to the
        // top with the new shortFilename.
        int index = history.indexOf(newItem);

        // remove if existing
        if (index >= 0) {
            history.remove(index);
        }

        // add to top
        history.add(0, newItem);

        // truncate if necessary
        if (maxHistorySize != null) {
            // Drops the oldest entries from the end, e.g. with a cap of 5 and 5 stored entries, a
            // new one makes 6, so the delta is 1 and the last entry goes.
            int truncateDelta = history.size() - maxHistorySize;
            while (truncateDelta-- > 0)
                history.remove(history.size() - 1);
        }
    }

    public void saveHistory() {
        if (listener == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        // Clearing removes keys left by a longer earlier history; going from 7 entries to 3 would
        // otherwise leave PATH_3 to PATH_6 behind.
        editor.clear();
        // Layout: COUNT, then for each index i the keys FILE_SYSTEM_FACTORY_CLASS_i, PATH_i and
        // SHORT_PATH_i, in list order so index 0 is the newest.
        editor.putInt("COUNT", history.size());
        for (int i = 0; i < history.size(); i++) {
            HistoryItem item = history.get(i);
            editor.putString(factoryClassKey(i), item.fileSystemFactory.getClass().getName());
            editor.putString(pathKey(i), item.folderPath);
            editor.putString(shortPathKey(i), item.shortFilename);
        }
        editor.commit();
    }


    /**
     * Replaces the in-memory list with the stored one. No cap is applied here, so a stored list
     * longer than maxHistorySize stays that long until the next add.
     */
    public void loadHistory() throws Exception {
        if (listener == null) return;
        clearHistory();
        int count = preferences.getInt("COUNT", 0);
        for (int i = 0; i < count; i++) {
            // 1)FileSystemFactory class name
            String fileSystemFactoryClassName = preferences.getString(factoryClassKey(i), null);
            // A missing class-name key gives null here, and that entry is then skipped like any
            // unregistered factory.
            IFileSystemFactory fileSystemFactory = factoriesByClass.get(fileSystemFactoryClassName);
            // an entry of a file system that is not registered is dropped
            if (fileSystemFactory == null) continue;
            // 2)folder path (a stored file path is turned into its parent folder)
            String folderPath = preferences.getString(pathKey(i), null);
            // The path check runs only for an initialised factory; any failure, such as a path
            // that no longer exists, keeps the stored path unchanged.
            try {
                if (fileSystemFactory.isInit()) {
                    FileSystem fileSystem = fileSystemFactory.build();
                    AbsolutePathId fullPathId = new AbsolutePathId(folderPath);
                    if (fileSystem.isFile(fullPathId)) {
                        folderPath = fileSystem.getParentPath(fullPathId);
                    }
                }
            } catch (Throwable ignored) {
            }
            // 3)short path to the file
            String shortFilename = preferences.getString(shortPathKey(i), null);

            // Entries keep their stored order, so the newest saved entry is again at index 0.
            history.add(new HistoryItem(folderPath, shortFilename, fileSystemFactory));
        }
    }

    private String pathKey(int i) {
        return "PATH_" + Integer.toString(i);
    }

    private String shortPathKey(int i) {
        return "SHORT_PATH_" + Integer.toString(i);
    }

    private String factoryClassKey(int i) {
        return "FILE_SYSTEM_FACTORY_CLASS_" + Integer.toString(i);
    }

    /**
     * Each title is the listener's factory title, a slash and the short file name, e.g. "Local"
     * and "main.cpp" give "Local/main.cpp". A listener must be set, because getFactoryTitle is
     * called for every entry.
     */
    public void populateMenu(SubMenu subMenu) throws FileSystemException {
        subMenu.clear();
        for (HistoryItem item : history) {
            MenuItem menuItem = subMenu.add( listener.getFactoryTitle(item.fileSystemFactory) + "/" + item.shortFilename);
            menuItem.setOnMenuItemClickListener(historyClickListener);
            attachHistoryItem(menuItem, item);
        }
    }

    private void attachHistoryItem(MenuItem menuItem, HistoryItem item) {
        Intent intent = new Intent();
        // The item is stored under "HISTORY_ITEM" and read back by getHistoryItem when its menu
        // item is clicked.
        intent.putExtra("HISTORY_ITEM", item);
        menuItem.setIntent(intent);
    }

    private HistoryItem getHistoryItem(MenuItem menuItem) {
        return (HistoryItem) menuItem.getIntent().getSerializableExtra("HISTORY_ITEM");
    }

    /**
     * One listener is shared by every history menu item; with no HistoryListener set it returns
     * true and does nothing else.
     */
    private MenuItem.OnMenuItemClickListener historyClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            HistoryItem historyItem = getHistoryItem(item);
            return listener != null ? listener.onHistoryItemClick(item, historyItem) : true;
        }
    };

    public interface HistoryListener {
        boolean onHistoryItemClick(MenuItem item, HistoryItem historyItem);

        String getFactoryTitle(IFileSystemFactory item);
    }
}
