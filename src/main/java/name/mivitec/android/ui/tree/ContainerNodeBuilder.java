/*
 * Labels any container entity, including subclasses of BaseContainer, with its spelling alone and
 * no highlights; the configuration is not consulted.
 */
package name.mivitec.android.ui.tree;

import name.mivitec.clang.dto.index.BaseContainer;

public class ContainerNodeBuilder extends TypedNodeBuilder<BaseContainer> {
	public ContainerNodeBuilder() {
		super(BaseContainer.class);
	}
	
	protected NodeLabel buildNodeFor(BaseContainer container, TreeBuildConfiguration configuration) {
		return buildContainerNode(container, configuration);
	}
	
	protected NodeLabel buildContainerNode(BaseContainer container, TreeBuildConfiguration configuration) {
		return new NodeLabel(container.getSpelling(), null);
	}
}
