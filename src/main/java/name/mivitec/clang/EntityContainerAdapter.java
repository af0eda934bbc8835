/*
 * Exposes an index entity's location offset and end as the start and end of an IOpenClosable, so
 * entities can be pushed into an OpenCloseMap.
 */
package name.mivitec.clang;

import name.mivitec.clang.dto.index.Entity;

public class EntityContainerAdapter implements OpenCloseMap.IOpenClosable {

    private Entity entity;

    public EntityContainerAdapter(Entity entity) {
        this.entity = entity;
    }

    @Override
    public Integer getStart() {
        return entity.getLocation().getOffset();
    }

    @Override
    public Integer getEnd() {
        return entity.getLocation().getEnd();
    }
}
