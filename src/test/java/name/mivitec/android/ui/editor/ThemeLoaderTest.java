/*
 * Loads editor themes from files and checks both the good and the failing cases. The shipped
 * Solarized theme is copied out of a raw resource and applied to a CodeEditText. Hand-written JSON
 * that lacks a key or holds a bad colour must be rejected. write puts a string into a new temp
 * file for ThemeLoader.load.
 */
package name.mivitec.android.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import name.mivitec.android.cppdroid.R;

@RunWith(RobolectricTestRunner.class)
public class ThemeLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void shippedThemeIsLoadedAndApplied() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        File file = folder.newFile("Solarized.adt");
        // The resource is copied to a real .adt file because load takes a File.
        try (InputStream in = context.getResources().openRawResource(R.raw.solarized_adt)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Theme theme = new ThemeLoader().load(file);

        CodeEditText editor = new CodeEditText(context);
        editor.setText("return 0;");
        editor.setTheme(theme);
        // Colours are checked only after applyTheme; setTheme comes first.
        editor.applyTheme();

        assertEquals(Color.parseColor("#002B36"), ((ColorDrawable) editor.getBackground()).getColor());
        assertEquals(Color.parseColor("#839496"), editor.getCurrentTextColor());
        // Offset 0 lies in the keyword "return", so its span takes the theme's keyword colour.
        assertEquals(Color.parseColor("#859900"), editor.getText()
                .getSpans(0, 1, android.text.style.ForegroundColorSpan.class)[0].getForegroundColor());
    }

    @Test
    public void incompleteOrMalformedThemesAreRejected() throws Exception {
        // A theme with all eleven colour keys; each case below removes or breaks exactly one of
        // them.
        String complete = "{unknownColor:'#FFFFFF', keywordColor:'#BB6018', typeColor:'#3D99DA',"
                + " preprocessorColor:'#A020F0', commentColor:'#7CBE0D', operatorColor:'#2DBDA4',"
                + " numberColor:'#D8B100', backgroundColor:'#000000', textColor:'#FFFFFF',"
                + " gutterTextColor:'#7F7F7F', gutterLineColor:'#7F7F7F'}";
        try {
            // The replace removes only textColor; gutterTextColor differs in case and value, so it
            // stays in.
            new ThemeLoader().load(write(complete.replace("textColor:'#FFFFFF',", "")));
            fail();
        } catch (RuntimeException e) {
            assertEquals("No color value", e.getMessage());
        }
        try {
            // "orangey" is no colour that Color.parseColor can read.
            new ThemeLoader().load(write(complete.replace("'#BB6018'", "'orangey'")));
            fail();
        } catch (IllegalArgumentException e) {
            // Color.parseColor's message
        }
    }

    private File write(String json) throws Exception {
        File file = folder.newFile();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(json);
        }
        return file;
    }
}
