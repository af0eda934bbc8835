/*
 * Actions a module can carry, used by ModuleTask and shown by ModuleActionAdapter.
 */
package name.mivitec.android.cppdroid.module;

public enum ModuleAction {
    INSTALL,
    INSTALL_FROM_RESOURCES,
    UPDATE,
    REMOVE,
    NO_ACTION
}
