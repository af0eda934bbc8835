/*
 * Builds tree labels for enum constants. The constructor passes EnumConst.class to
 * TypedNodeBuilder, and buildNodeFor hands each entity to buildEnumConstNode, which returns the
 * constant's spelling with one highlight over its full length.
 */
package name.mivitec.android.ui.tree;

import java.util.ArrayList;
import java.util.List;

import name.mivitec.android.ui.editor.HighlightToken;
import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.clang.dto.index.EnumConst;

/**
 * EntityTreeAdapter lists this builder first, so it is tried before the variable, method,
 * container and default builders.
 */
public class EnumConstNodeBuilder extends TypedNodeBuilder<EnumConst> {
	public EnumConstNodeBuilder() {
		super(EnumConst.class);
	}
	
	protected NodeLabel buildNodeFor(EnumConst enumConst, TreeBuildConfiguration configuration) {
		return buildEnumConstNode(enumConst, configuration);
	}
	
	/**
	 * The whole name becomes one NUMBER highlight, so "RED" gets 0 to 3. The configuration is not
	 * consulted.
	 */
	protected NodeLabel buildEnumConstNode(EnumConst enumConst, TreeBuildConfiguration configuration) {
		List<HighlightToken> highlights = new ArrayList<HighlightToken>();
		// An empty spelling gives a zero-length token from 0 to 0.
		highlights.add(new HighlightToken(0, enumConst.getSpelling().length(), HighlightTokenKind.NUMBER));
		
		return new NodeLabel(enumConst.getSpelling(), highlights);
	}
}
