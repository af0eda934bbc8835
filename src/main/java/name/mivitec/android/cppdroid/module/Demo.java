/*
 * Learn module that installs into a subdirectory of the app's examples directory, named by its id
 * path.
 */
package name.mivitec.android.cppdroid.module;

import java.io.File;

import name.mivitec.android.cppdroid.App;

public class Demo extends LearnModule {
    @Override
    public File getInstallPath() {
        return new File(App.getInstance().getExamplesDir(), getId().getPath());
    }
}
