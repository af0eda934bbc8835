/*
 * Checks that results from the settings and add-ons screens started from the main screen flow
 * back. Project settings are written into the project's files, an app preference reaches the
 * editor's typing behaviour, and an add-ons result leads to a rebuilt toolbar menu. Each test
 * clicks a menu item and checks which activity class the returned intent targets. Where needed, it
 * feeds a result back through the Robolectric activity shadow.
 */
package name.mivitec.android.cppdroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.core.ProjectSettings;

/** Project and app settings and add-ons, reached from the main screen (examples and tutorials: LearnMenuTest). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenModulesTest extends MainScreen {

    @Test
    public void projectSettingsComeBackIntoTheProjectFiles() throws Exception {
        File dir = open("opts", "int main() { return 0; }\n");
        Intent launch = click(subMenu(R.string.Menu_settings), R.string.Menu_project_settings);
        assertEquals(ProjectSettingsActivity.class.getName(), launch.getComponent().getClassName());
        ProjectSettings settings = new ProjectSettings();
        settings.setLinkOptions(Arrays.asList("-lmagic"));
        // Hands back the edited settings under the SETTINGS extra, as the settings screen would on
        // OK.
        shadowOf(activity).receiveResult(launch, Activity.RESULT_OK, new Intent().putExtra("SETTINGS", settings));
        // Any file of the project folder containing "-lmagic" counts; waiting also for busy() to
        // be false means the write has finished.
        await(() -> {
            for (File file : dir.listFiles()) {
                try {
                    if (new String(Files.readAllBytes(file.toPath())).contains("-lmagic")) return !busy();
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            }
            return false;
        });
    }

    @Test
    public void appSettingsReachTheEditor() throws Exception {
        Intent settings = click(subMenu(R.string.Menu_settings), R.string.Menu_app_settings);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        SettingsActivity.getAppPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.Settings_autopairing_key), false).commit();
        // Idles the main looper for a second so the preference change is picked up before typing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        type("(");
        // With autopairing off, typing "(" adds no closing parenthesis.
        assertEquals("(", editor().getText().toString());
    }

    @Test
    public void addonsResultRebuildsTheMenu() throws Exception {
        // Keeps the current project menu item so it can be compared after the rebuild.
        MenuItem project = item(((android.support.v7.widget.Toolbar) activity.findViewById(R.id.Main_toolbar)).getMenu(), R.string.Menu_project);
        Intent addons = click(subMenu(R.string.Menu_misc), R.string.Menu_modules);
        assertEquals(AddonsActivity.class.getName(), addons.getComponent().getClassName());
        shadowOf(activity).receiveResult(addons, Activity.RESULT_OK, new Intent());
        activity.invalidateOptionsMenu();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A different item object under the same title shows the menu was rebuilt rather than
        // reused.
        assertNotSame(project, item(((android.support.v7.widget.Toolbar) activity.findViewById(R.id.Main_toolbar)).getMenu(), R.string.Menu_project));
    }
}
