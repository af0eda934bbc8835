package name.mivitec.android.cppdroid.module;

import java.io.Serializable;

/**
 * One row of a module list: the module, the chosen action, and the actions offered for it.
 */
public class ModuleListItemWithAction implements Serializable {
    private Module module;

    /**
     * Might be null
     */
    private Module module2;
    private ModuleAction action;
    private ModuleAction[] availableActions;

    public ModuleListItemWithAction(){

    }

    /**
     * module2 is not set here; call setModule2 separately when a second module applies.
     */
    public ModuleListItemWithAction(Module module, ModuleAction action, ModuleAction[] availableActions) {
        this();
        setModule(module);
        setAction(action);
        setAvailableActions(availableActions);
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public Module getModule2() {
        return module2;
    }

    public void setModule2(Module module2) {
        this.module2 = module2;
    }

    public ModuleAction getAction() {
        return action;
    }

    public void setAction(ModuleAction action) {
        this.action = action;
    }

    public ModuleAction[] getAvailableActions() {
        return availableActions;
    }

    /**
     * The array is stored as passed, so later changes to it are visible through this item.
     */
    public void setAvailableActions(ModuleAction[] availableActions) {
        this.availableActions = availableActions;
    }
}
