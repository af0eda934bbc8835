/*
 * Builds a method label of optional return type, name and parameter list, with type highlights,
 * for use as a tree row.
 */
package name.mivitec.android.ui.tree;

import java.util.ArrayList;
import java.util.List;

import name.mivitec.android.ui.editor.HighlightToken;
import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.clang.dto.index.Method;

public class MethodNodeBuilder extends TypedNodeBuilder<Method> {
	public MethodNodeBuilder() {
		super(Method.class);
	}
	
	@Override
	protected NodeLabel buildNodeFor(Method method, TreeBuildConfiguration configuration) {
		return buildMethodNode(method, configuration);
	}
	
	/**
	 * Example with both flags on, return type "int", name "foo" and parameters int a, char b: the
	 * result is "int foo(int a, char b)" with TYPE highlights 0–4, 8–12 and 15–20, each covering a
	 * type and its trailing space. With showParameters off the result is "int foo(...)" when there
	 * are parameters and "int foo()" when there are none.
	 */
	protected NodeLabel buildMethodNode(Method method, TreeBuildConfiguration configuration) {
		StringBuilder label = new StringBuilder();
		
		List<HighlightToken> highlights = new ArrayList<HighlightToken>();
		
		if (configuration.showTypes && method.getReturnTypeSpelling() != null) {
			label.append(method.getReturnTypeSpelling());
			label.append(" ");
			highlights.add(new HighlightToken(0, label.length(), HighlightTokenKind.TYPE));
		}
		label.append(method.getSpelling());
		label.append("(");
		if (configuration.showParameters) {
			if (method.getParameters() != null) {
				for (int i=0; i<method.getParameters().size();i++) {
					if (i>0) label.append(", ");
					VariableNodeBuilder.appendVariable(label, highlights, method.getParameters().get(i), configuration);	
				}
			}
		} else {
			if (method.getParameters() != null && method.getParameters().size() > 0) label.append("...");
		}
		label.append(")");
		
		return new NodeLabel(label.toString(), highlights);
	}
}
