/*
 * Checks the settings screen. Preference changes are stored under their keys and read back after
 * recreation, and the code preview is redrawn from them. A theme file picked through the file
 * dialog is applied to the preview, then removed once its unpaid trial runs out. libclang
 * tokenises the preview, so before each test a setup step unpacks the engine module from raw
 * resources into the SDK directory and loads its libraries. Preferences are looked up by the
 * string resource of their key, and list changes go straight to each preference's change listener
 * rather than through its dialog.
 */
package name.mivitec.android.cppdroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.lamerman.FileDialogActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.helper.ZipHelper;
import name.mivitec.android.ui.editor.CodeEditText;
import name.mivitec.android.ui.editor.DefaultTheme;
import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.clang.clang_wrapper;
import name.mivitec.fs.AbsolutePathId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void loadClang() throws Exception {
        // the main screen has installed the engine's module and loaded its libraries before it
        // opens the settings
        File sdk = App.getInstance().getSdkDir();
        // The libraries must be on disk in the SDK directory before loadLibraries can load them
        // from there.
        new ZipHelper().extract(App.getInstance().getResources().openRawResource(R.raw.libclang_3_4_3), sdk, true, false, null, 0);
        clang_wrapper.loadLibraries(sdk, false);
    }

    private static SettingsActivity open() {
        // setupActivity takes the activity through create, start and resume, returning a shown
        // screen.
        return Robolectric.setupActivity(SettingsActivity.class);
    }

    @Test
    public void changedSettingsAreReadBackByTheirKeys() {
        // Built through a controller rather than setupActivity, so the same activity can be
        // recreated later.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        CheckBoxPreference gutter = (CheckBoxPreference) find(activity, R.string.Settings_gutter_key);
        ListPreference fontSize = (ListPreference) find(activity, R.string.Settings_font_size_key);
        ListPreference direction = (ListPreference) find(activity, R.string.Settings_cc_direction_key);
        // Defaults on a fresh install: gutter shown and font size 12.
        assertTrue(gutter.isChecked());
        assertEquals("12", fontSize.getValue());

        // onClick is not public, so it is called by reflection; it toggles the checkbox, here from
        // checked to unchecked.
        ReflectionHelpers.callInstanceMethod(gutter, "onClick");
        change(fontSize, "16");
        change(direction, "0");

        SharedPreferences prefs = SettingsActivity.getAppPreferences(activity);
        assertFalse(prefs.getBoolean(activity.getString(R.string.Settings_gutter_key), true));
        // The font size list holds strings, but the value is expected as an int under fontSizeKey
        // (16 from "16"), while the completion direction stays the string "0".
        assertEquals(16, prefs.getInt(SettingsActivity.fontSizeKey, 12));
        assertEquals("0", prefs.getString(activity.getString(R.string.Settings_cc_direction_key), null));
        CodeEditText preview = (CodeEditText) activity.findViewById(R.id.Settings_source);
        // The preview is expected to follow the gutter setting at once.
        assertFalse(preview.isDrawGutter());

        // recreated (as on rotation) with the stored values and the preview highlighted again
        SettingsActivity reopened = controller.recreate().get();
        assertEquals("16", ((ListPreference) find(reopened, R.string.Settings_font_size_key)).getValue());
        assertEquals("0", ((ListPreference) find(reopened, R.string.Settings_cc_direction_key)).getValue());
        preview = (CodeEditText) reopened.findViewById(R.id.Settings_source);
        // The first character of "return" in the preview text must carry the default theme's
        // keyword colour.
        int keyword = preview.getText().toString().indexOf("return");
        assertEquals(new DefaultTheme().getTokenKindColor(HighlightTokenKind.KEYWORD), preview.getText()
                .getSpans(keyword, keyword + 1, ForegroundColorSpan.class)[0].getForegroundColor());
    }

    @Test
    public void chosenThemeIsAppliedAndDroppedWhenTheTrialEnds() throws Exception {
        File themes = App.getInstance().getThemesDir();
        themes.mkdirs();
        // Copies the bundled theme into the themes directory, so the file dialog result can point
        // at it.
        try (InputStream in = App.getInstance().getResources().openRawResource(R.raw.xcode_adt)) {
            Files.copy(in, new File(themes, "Xcode.adt").toPath());
        }
        SettingsActivity activity = open();
        View themeRow = find(activity, R.string.Settings_theme_key).getView(null, activity.getListView());
        // The theme row is built as a view so its choose-file button can be clicked, which is
        // expected to start the file dialog for a result.
        themeRow.findViewById(name.mivitec.android.ui.R.id.FilenamePreference_chooseFile).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FileDialogActivity.class.getName(), request.intent.getComponent().getClassName());
        // The result names the folder and the file separately, through RESULT_FOLDER and
        // RESULT_NAME.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("RESULT_FOLDER", new AbsolutePathId(themes.getAbsolutePath()))
                .putExtra("RESULT_NAME", "Xcode.adt"));

        CodeEditText preview = (CodeEditText) activity.findViewById(R.id.Settings_source);
        // The chosen theme's white background and its keyword colour replace the defaults in the
        // preview.
        assertEquals(Color.WHITE, ((ColorDrawable) preview.getBackground()).getColor());
        // the preview is tokenised by the engine and coloured by the theme
        int keyword = preview.getText().toString().indexOf("return");
        assertEquals(Color.parseColor("#AA0D91"), preview.getText()
                .getSpans(keyword, keyword + 1, ForegroundColorSpan.class)[0].getForegroundColor());
        SharedPreferences prefs = SettingsActivity.getAppPreferences(activity);
        String path = new File(themes, "Xcode.adt").getAbsolutePath();
        // The stored value is the theme file's absolute path.
        assertEquals(path, prefs.getString(SettingsActivity.themeFilenameKey, null));

        // unpaid: each use counts, and past 15 the default theme comes back and the choice is dropped
        final boolean[] expiredTrial = new boolean[1];
        SettingsActivity.ThemeSelectionListener listener = new SettingsActivity.ThemeSelectionListener() {
            public void onUseDefaultTheme() {
                expiredTrial[0] = true;
            }

            public void onThemeFileSelected(String filename) {
            }
        };
        // Each call with the last argument false counts one unpaid use. The loop stops as soon as
        // the listener reports the default theme, and 16 calls are enough to pass 15 uses.
        for (int i = 0; i < 16 && !expiredTrial[0]; i++) {
            SettingsActivity.applyThemeWithTrial(path, activity, listener, false);
        }
        assertTrue(expiredTrial[0]);
        // Ending the trial also removes the stored theme file name.
        assertFalse(prefs.contains(SettingsActivity.themeFilenameKey));
        // a theme still stored is not loaded either
        prefs.edit().putString(SettingsActivity.themeFilenameKey, path).commit();
        preview = (CodeEditText) open().findViewById(R.id.Settings_source);
        // A new screen with the theme stored again still shows the black default background, and
        // it removes the stored name once more.
        assertEquals(Color.BLACK, ((ColorDrawable) preview.getBackground()).getColor());
        assertFalse(prefs.contains(SettingsActivity.themeFilenameKey));
    }

    private static Preference find(SettingsActivity activity, int key) {
        // Keys are string resources, so the key text is looked up before the preference.
        return activity.findPreference(activity.getString(key));
    }

    private static void change(ListPreference pref, String value) {
        // Calls the change listener directly and ignores its boolean result; the stored value is
        // whatever the listener itself writes.
        pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
    }
}
