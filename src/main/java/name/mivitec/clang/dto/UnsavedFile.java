package name.mivitec.clang.dto;

import name.mivitec.clang.Idto;

/**
 * Text handed to clang in place of the file on disk with the same name.
 */
public class UnsavedFile implements Idto {

	private String filename;
	private String source;

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
