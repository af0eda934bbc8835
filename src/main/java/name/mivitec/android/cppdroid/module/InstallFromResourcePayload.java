/*
 * Serializable holder for an int resource id, suited as a ModuleTask payload; the no-arg
 * constructor leaves the id at 0.
 */
package name.mivitec.android.cppdroid.module;

import java.io.Serializable;

/**
 * Payload for InstallFromResources action
 */
public class InstallFromResourcePayload implements Serializable {
    /**
     * Resource id to install from
     */
    public int resourceId;

    public int getResourceId() {
        return resourceId;
    }

    public InstallFromResourcePayload() {
    }

    public InstallFromResourcePayload(int resourceId) {
        // Chains to the no-arg constructor first, then stores the given id.
        this();
        this.resourceId = resourceId;
    }
}
