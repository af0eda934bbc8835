/*
 * Builds a nested menu of learning modules: modules are grouped by language, each language by
 * level, and each level's modules are sorted by their order value. A module becomes a menu item
 * only when its install directory holds a source file named after that directory. populateMenu is
 * the entry point: it pairs level values with titles from resources, then hands the format masks
 * and the grouping work to addLanguageSubMenus. Each item carries its source File inside an Intent
 * extra, which getFileExtra reads back when the shared click listener fires.
 */
package name.mivitec.android.cppdroid.helper;

import android.content.Intent;
import android.util.Log;
import android.view.MenuItem;
import android.view.SubMenu;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.module.LearnModule;

/**
 * Examples menu
 */
public class ExamplesMenuHelper {

    /**
     * Extensions are tried in this order and the first existing file wins, so a directory holding
     * both a .cpp and a .c file is listed with the .cpp file.
     */
    private static String[] sourceExtensions = {".cpp", ".c", ".cdt"};

    /**
     * languageMask and levelMask are MessageFormat patterns whose {0} is replaced by the language
     * name or the level title. The method returns true unless an exception ends it first.
     */
    protected boolean addLanguageSubMenus(Map<Integer, String> levelTitles, String languageMask, String levelMask, SubMenu menu, List<? extends LearnModule> modules, MenuItem.OnMenuItemClickListener itemListener) throws IOException {
        Map<String, List<LearnModule>> modulesByLanguage = new HashMap<String, List<LearnModule>>();
        for (LearnModule module : modules) {
            List<LearnModule> languageModules = modulesByLanguage.get(module.getLanguage());
            if (languageModules == null) {
                languageModules = new ArrayList<LearnModule>();
                modulesByLanguage.put(module.getLanguage(), languageModules);
            }

            languageModules.add(module);
        }

        // Languages are sorted in natural String order, so submenus appear in a fixed order rather
        // than in HashMap iteration order.
        List<String> languages = new ArrayList<String>(modulesByLanguage.keySet());
        Collections.sort(languages);

        for (String language : languages) {
            SubMenu languageSubMenu = menu.addSubMenu(MessageFormat.format(languageMask, language));

            List<LearnModule> languageModules = modulesByLanguage.get(language);
            Map<Integer, List<LearnModule>> modulesByLevel = new HashMap<Integer, List<LearnModule>>();
            for (LearnModule module : languageModules) {
                List<LearnModule> levelModules = modulesByLevel.get(module.getLevel());
                if (levelModules == null) {
                    levelModules = new ArrayList<LearnModule>();
                    modulesByLevel.put(module.getLevel(), levelModules);
                }

                levelModules.add(module);
            }

            List<Integer> levels = new ArrayList<Integer>(modulesByLevel.keySet());
            Collections.sort(levels);

            for (Integer level : levels) {
                String levelTitle = levelTitles.get(level);
                // A level with no configured title is shown by its number, e.g. level 3 is
                // formatted as "3".
                if (levelTitle == null) levelTitle = String.valueOf(level);
                SubMenu levelSubMenu = languageSubMenu.addSubMenu(MessageFormat.format(levelMask, levelTitle));
                List<LearnModule> levelModules = modulesByLevel.get(level);

                Collections.sort(levelModules, new Comparator<LearnModule>() {
                    @Override
                    public int compare(LearnModule module1, LearnModule module2) {
                        return compareByOrder(module1, module2);
                    }

                    public int compareByOrder(LearnModule module1, LearnModule module2) {
                        // Sorts ascending by order value; for orders 2 and 5 this returns -3, so
                        // the module with order 2 comes first.
                        return module1.getOrder() - module2.getOrder();
                    }
                });

                // A module whose directory has no matching source file adds nothing, so a level
                // submenu can stay empty.
                for (LearnModule module : levelModules) {
                    addModuleItem(itemListener, levelSubMenu, module, module.getInstallPath());
                }
            }
        }
        return true;
    }

    private void addModuleItem(MenuItem.OnMenuItemClickListener itemListener, SubMenu subMenu, LearnModule module, File installDir) {
        for (String sourceExtension : sourceExtensions) {
            // The file sits inside the install directory and shares its name, e.g. directory
            // "hello" is checked for "hello/hello.cpp", then "hello/hello.c", then
            // "hello/hello.cdt".
            File sourceFile = new File(installDir, installDir.getName() + sourceExtension);
            if (sourceFile.exists()) {
                MenuItem menuItem = subMenu.add(module.getTitle());
                menuItem.setOnMenuItemClickListener(itemListener);
                setFileExtra(menuItem, sourceFile);

                break;
            }
        }
    }

    public void populateMenu(SubMenu menu, List<? extends LearnModule> modules, MenuItem.OnMenuItemClickListener itemListener) {
        // Clearing first makes repeated calls replace the menu contents instead of appending to
        // them.
        menu.clear();
        try {
            Map<Integer, String> levelTitles = new HashMap<Integer, String>();
            int[] levelValues = App.getInstance().getResources().getIntArray(R.array.level_values);
            String[] levelNames = App.getInstance().getResources().getStringArray(R.array.level_titles);
            // Values and titles are paired by index; if the titles array is shorter, the
            // out-of-range access is caught below and the menu stays empty.
            for (int i = 0; i < levelValues.length; i++) {
                levelTitles.put(levelValues[i], levelNames[i]);
            }

            addLanguageSubMenus(
                    levelTitles,
                    App.getInstance().getString(R.string.Menu_language_mask),
                    App.getInstance().getString(R.string.Menu_level_mask),
                    menu, modules, itemListener);
        } catch (Throwable e) {
            // Any failure leaves whatever submenus were added before it and only logs a fixed
            // message.
            Log.e("MenuHelper", "Failed to populate examples menu");
        }
    }

    private void setFileExtra(MenuItem item, File file) {
        Intent intent = new Intent();
        // File is Serializable, so it can travel as an extra under "FILENAME", the key
        // getFileExtra reads.
        intent.putExtra("FILENAME", file);
        item.setIntent(intent);
    }

    public File getFileExtra(MenuItem menuItem) {
        // Expects an item built by addModuleItem; other items may carry no Intent or no "FILENAME"
        // extra.
        return (File) menuItem.getIntent().getSerializableExtra("FILENAME");
    }
}
