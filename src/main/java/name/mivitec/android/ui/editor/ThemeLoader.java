/*
 * Reads a Theme from a JSON file with Gson and validates it before returning it, so a returned
 * theme has every color decoded. A NullPointerException during validation becomes a "No color
 * value" RuntimeException; other failures, such as an unparsable color, propagate unchanged.
 */
package name.mivitec.android.ui.editor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;

public class ThemeLoader {

    private Gson gson = new GsonBuilder()
        .setPrettyPrinting()
        .create();

    public Theme load(File jsonFilePath) throws Exception {
        Theme theme = gson.fromJson(new FileReader(jsonFilePath), Theme.class);

        // validate
        try {
            theme.validate();
        }
        catch (NullPointerException ex)
        {
            throw new RuntimeException("No color value");
        }

        return theme;
    }
}
