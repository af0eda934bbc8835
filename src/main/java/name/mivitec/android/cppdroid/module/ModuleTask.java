/*
 * Serializable unit of work naming a module id and an action, with an optional payload and a
 * Module object that only setModule fills. toString prints the action then the id, e.g. INSTALL a
 * 1.0 (5).
 */
package name.mivitec.android.cppdroid.module;

import java.io.Serializable;

public class ModuleTask implements Serializable {
    private ModuleId id;
    private ModuleAction action;

    /**
     *  Optional object, e.g. resource id for InstallFromResources action
     */
    private Object payload;

    /**
     * No constructor sets this; it stays null until setModule.
     */
    private Module module;

    public ModuleTask() {
    }

    public ModuleTask(ModuleId id, ModuleAction action) {
        this();
        setId(id);
        setAction(action);
    }

    public ModuleTask(ModuleId id, ModuleAction action, Object payload) {
        this(id, action);
        setPayload(payload);
    }

    public ModuleId getId() {
        return id;
    }

    public void setId(ModuleId id) {
        this.id = id;
    }

    public ModuleAction getAction() {
        return action;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setAction(ModuleAction action) {
        this.action = action;
    }

    @Override
    public String toString() {
        // Needs both action and id set; after the no-arg constructor they are null and this call
        // throws NullPointerException.
        return action.toString() + " " + id.toString();
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }
}
