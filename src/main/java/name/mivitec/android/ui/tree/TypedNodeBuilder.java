/*
 * Accepts entities whose runtime class is the given type or a subclass, then casts them and passes
 * them to buildNodeFor. buildNode should only receive entities for which accepts returned true.
 */
package name.mivitec.android.ui.tree;

import name.mivitec.clang.dto.index.Entity;

public abstract class TypedNodeBuilder<EntityClass extends Entity> implements TreeNodeBuilder {
	private Class entityType;
	
	public TypedNodeBuilder(Class<? extends Entity> entityType) {
		this.entityType = entityType;
	}

	@Override
	public boolean accepts(Entity entity) {
		return entityType.isAssignableFrom(entity.getClass());
	}
	
	@Override
	public NodeLabel buildNode(Entity entity, TreeBuildConfiguration configuration) {
		return buildNodeFor((EntityClass)entity, configuration);
	}
	
	protected abstract NodeLabel buildNodeFor(EntityClass entity, TreeBuildConfiguration configuration);
}
