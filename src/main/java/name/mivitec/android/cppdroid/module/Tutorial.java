/*
 * Learn module that installs into a subdirectory of the app's tutorials directory, named by its id
 * path.
 */
package name.mivitec.android.cppdroid.module;

import java.io.File;

import name.mivitec.android.cppdroid.App;

public class Tutorial extends LearnModule {
    @Override
    public File getInstallPath() {
        return new File(App.getInstance().getTutorialsDir(), getId().getPath());
    }
}
