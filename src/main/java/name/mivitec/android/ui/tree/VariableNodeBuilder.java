/*
 * Builds variable labels and, through appendVariable, the parameter parts of method labels,
 * highlighting the type together with its trailing space.
 */
package name.mivitec.android.ui.tree;

import java.util.ArrayList;
import java.util.List;

import name.mivitec.android.ui.editor.HighlightToken;
import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.clang.dto.index.Variable;

public class VariableNodeBuilder extends TypedNodeBuilder<Variable> {
	public VariableNodeBuilder() {
		super(Variable.class);
	}
	
	protected NodeLabel buildNodeFor(Variable entity, TreeBuildConfiguration configuration) {
		return buildVariableNode(entity, configuration);
	}
	
	/**
	 * Appends to a shared builder, so highlight offsets are absolute. With showTypes on, a label
	 * "void f(" of length 7, type "int" and name "x", the label becomes "void f(int x" with a TYPE
	 * highlight from 7 to 11.
	 */
	public static void appendVariable(StringBuilder label, List<HighlightToken> highlights, Variable variable, TreeBuildConfiguration configuration) {
		if (configuration.showTypes) {
			int start = label.length();
			label.append(variable.getTypeSpelling());
			label.append(" ");
			highlights.add(new HighlightToken(start, label.length(), HighlightTokenKind.TYPE));
		}
		
		label.append(variable.getSpelling());
	}
	
	protected NodeLabel buildVariableNode(Variable variable, TreeBuildConfiguration configuration) {
		StringBuilder label = new StringBuilder();
		List<HighlightToken> highlights = new ArrayList<HighlightToken>();
		appendVariable(label, highlights, variable, configuration);
		return new NodeLabel(label.toString(), highlights);
	}
}
