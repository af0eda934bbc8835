/*
 * Pairs a Module with the checked state that SelectableModuleAdapter shows and updates.
 */
package name.mivitec.android.cppdroid.module;

import java.text.MessageFormat;

public class SelectableModule {
    private Module module;

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    private boolean selected;

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Delegates to the module, so a null module makes this throw.
     */
    @Override
    public int hashCode() {
        return module.hashCode();
    }

    @Override
    public String toString() {
        return MessageFormat.format("[{0}] {1}", selected, module.getId());
    }
}
