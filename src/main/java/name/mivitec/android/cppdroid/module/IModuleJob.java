/*
 * Serializable job that is given a Repository and then yields a list of ModuleTasks built from it.
 */
package name.mivitec.android.cppdroid.module;

import java.io.Serializable;
import java.util.List;

public interface IModuleJob extends Serializable {
    void setRepository(Repository repository);

    Repository getRepository();

    List<ModuleTask> getTasks();
}
