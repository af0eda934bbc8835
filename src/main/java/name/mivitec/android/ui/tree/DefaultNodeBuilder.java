/*
 * Fallback builder that accepts every entity and labels it with its spelling, without highlights.
 */
package name.mivitec.android.ui.tree;

import name.mivitec.clang.dto.index.Entity;

public class DefaultNodeBuilder implements TreeNodeBuilder {
	@Override
	public boolean accepts(Entity entity) {
		return true;
	}
	
	@Override
	public NodeLabel buildNode(Entity entity, TreeBuildConfiguration configuration) {
		return new NodeLabel(entity.getSpelling(), null);
	}
}
