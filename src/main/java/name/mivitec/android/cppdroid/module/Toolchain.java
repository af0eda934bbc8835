/*
 * Module describing a toolchain: names of the c, cpp and s compilers and of the linker, plus an
 * ordered list of required module ids, all plain bean properties. It installs under its id path in
 * the SDK temp directory, as Library, Tool and SmartEngine do.
 */
package name.mivitec.android.cppdroid.module;

import java.io.File;
import java.util.List;

import name.mivitec.android.cppdroid.App;

public class Toolchain extends Module {
    private String cCompiler;
    private String cppCompiler;
    private String linker;
    /**
     * Kept in the order given; nothing here sorts, copies or checks the ids.
     */
    private List<ModuleId> requirementsOrder;
    private String sCompiler;

    public String getcCompiler() {
        return cCompiler;
    }

    public void setcCompiler(String cCompiler) {
        this.cCompiler = cCompiler;
    }

    public String getsCompiler() {
        return sCompiler;
    }

    public void setsCompiler(String sCompiler) {
        this.sCompiler = sCompiler;
    }

    public String getCppCompiler() {
        return cppCompiler;
    }

    public void setCppCompiler(String cppCompiler) {
        this.cppCompiler = cppCompiler;
    }

    public String getLinker() {
        return linker;
    }

    public void setLinker(String linker) {
        this.linker = linker;
    }


    public List<ModuleId> getRequirementsOrder() {
        return requirementsOrder;
    }

    public void setRequirementsOrder(List<ModuleId> requirementsOrder) {
        this.requirementsOrder = requirementsOrder;
    }

    @Override
    public File getInstallPath() {
        return new File(App.getInstance().getSdkTempDir(), getId().getPath());
    }

}
