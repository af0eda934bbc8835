/*
 * Holds a row's text and its highlight tokens. A null text is stored as an empty string, while
 * null highlights mean no colouring.
 */
package name.mivitec.android.ui.tree;

import java.util.List;

import name.mivitec.android.ui.editor.HighlightToken;

public class NodeLabel {
	private String label;
	
	public String getLabel() {
		return label;
	}

	private List<HighlightToken> highlights;
	
	public List<HighlightToken> getHighlights() {
		return highlights;
	}

	public NodeLabel(String label, List<HighlightToken> highlights) {
		this.label = label != null ? label : "";
		this.highlights = highlights;
	}
}
