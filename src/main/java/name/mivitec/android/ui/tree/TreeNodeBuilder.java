/*
 * Decides whether it can label an entity and builds that label.
 */
package name.mivitec.android.ui.tree;

import name.mivitec.clang.dto.index.Entity;

public interface TreeNodeBuilder {
	boolean accepts(Entity entity);
	NodeLabel buildNode(Entity entity, TreeBuildConfiguration configuration);
}
