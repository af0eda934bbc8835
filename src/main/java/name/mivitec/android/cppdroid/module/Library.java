/*
 * Module that installs into a subdirectory of the app's SDK temp directory, named by its id path.
 */
package name.mivitec.android.cppdroid.module;

import java.io.File;

import name.mivitec.android.cppdroid.App;

public class Library extends Module {
    @Override
    public File getInstallPath() {
        return new File(App.getInstance().getSdkTempDir(), getId().getPath());
    }
}
