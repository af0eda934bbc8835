/*
 * Serializable row model pairing a module with the action chosen for it and the actions offered,
 * plus an optional server-side module. Every property is a plain getter and setter with no
 * validation or coupling between fields.
 */
package name.mivitec.android.cppdroid.module;

import java.io.Serializable;

public class ModuleListItemWithAction implements Serializable {
    private Module module;

    /**
     * Might be null
     */
    private Module serverModule;
    private ModuleAction action;
    /**
     * Stored as passed, so later changes to the caller's array show through here.
     */
    private ModuleAction[] availableActions;

    /**
     * Leaves every field null until the setters run.
     */
    public ModuleListItemWithAction(){

    }

    /**
     * serverModule is not set here; call setServerModule separately when the server offers an update.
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

    public Module getServerModule() {
        return serverModule;
    }

    public void setServerModule(Module serverModule) {
        this.serverModule = serverModule;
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

    public void setAvailableActions(ModuleAction[] availableActions) {
        this.availableActions = availableActions;
    }
}
