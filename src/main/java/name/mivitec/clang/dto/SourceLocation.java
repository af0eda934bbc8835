package name.mivitec.clang.dto;

import java.text.MessageFormat;

import name.mivitec.clang.Idto;

/**
 * Position in a file as clang reports it: line and column start at 1, offset and end are 0-based
 * offsets into the file's text, end is exclusive.
 */
public class SourceLocation implements Idto {

	private String file;
	private int line;
	private int column;
	private int offset;
	private int end;

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public int getLine() {
		return line;
	}

	public void setLine(int line) {
		this.line = line;
	}

	public int getColumn() {
		return column;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	@Override
	public String toString() {
		return MessageFormat.format("{0}:{1}:{2} [{3}..{4})", file, line, column, offset, end);
	}
}
