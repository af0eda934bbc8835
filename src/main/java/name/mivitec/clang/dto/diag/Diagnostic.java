/*
 * Holds one diagnostic: its severity, location, message spelling, category text, category names,
 * fixes and nested child diagnostics. Only the first four fields have setters; the arrays have
 * getters alone. toString summarises the item, printing array lengths rather than their contents.
 */
package name.mivitec.clang.dto.diag;

import java.text.MessageFormat;

import name.mivitec.clang.Idto;
import name.mivitec.clang.dto.SourceLocation;

/**
 * A single diagnostic item from libclang
 */
public class Diagnostic implements Idto {

	private int severity;
	private SourceLocation location;
	private String spelling;
	private String categoryText;
	private String[] categories;
	private Fix[] fixes;
	private Diagnostic[] children;
	
	public void setSeverity(int severity) {
		this.severity = severity;
	}
	
	public int getSeverity() {
		return severity;
	}

	public void setLocation(SourceLocation location) {
		this.location = location;
	}
	
	public SourceLocation getLocation() {
		return location;
	}
	
	public void setSpelling(String spelling) {
		this.spelling = spelling;
	}
	
	public String getSpelling() {
		return spelling;
	}
	
	public void setCategoryText(String categoryText) {
		this.categoryText = categoryText;
	}
	
	public String getCategoryText() {
		return categoryText;
	}
	
	public String[] getCategories() {
		return categories;
	}
	
	public Fix[] getFixes() {
		return fixes;
	}
	
	public Diagnostic[] getChildDiagnostics() {
		return children;
	}
	
	/**
	 * A severity outside SeverityNames.names, whether negative or too large, raises
	 * ArrayIndexOutOfBoundsException. The exception is swallowed, so the default (unknown) is
	 * returned instead.
	 */
	private String getSeverityDescription() {
		String s = "(unknown)";
		try {
			s = SeverityNames.names[severity];
		} catch (ArrayIndexOutOfBoundsException ex) { }
		return s;
	}
	
	@Override
	public String toString() {
		// Each array field may be null, so its count is printed as the string null rather than
		// read as a length.
		return MessageFormat.format(
				"severity={0} ({1}), spelling=\"{2}\", catText=\"{3}\", categoriesCount={4}, fixesCount={5}, childrenCount={6}",
				severity, getSeverityDescription(), 
				spelling, 
				categoryText,
				categories != null ? categories.length : "null",
				fixes != null ? fixes.length : "null",
				children != null ? children.length : "null"
		);
	}
}
