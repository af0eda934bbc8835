/*
 * Callback that receives a document and the entities produced for it.
 */
package name.mivitec.clang;

import java.util.List;

import name.mivitec.clang.dto.index.Entity;

public interface EntityListener {
    void onEntities(Document source, List<? extends Entity> entities);
}
