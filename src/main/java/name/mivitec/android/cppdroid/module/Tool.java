package name.mivitec.android.cppdroid.module;

import java.io.File;

import name.mivitec.android.cppdroid.App;

public class Tool extends Module {
    @Override
    public File getInstallPath() {
        // Installed in the SDK temp directory under the id path.
        return new File(App.getInstance().getSdkTempDir(), getId().getPath());
    }
}
