package name.mivitec.clang.dto.complete;

import java.text.MessageFormat;

import name.mivitec.clang.Idto;

/**
 * A single part of some whole (e.g. method signature).
 */
public class CompletionChunk implements Idto {
	
	private int kind;
	private String text;
	private CompletionResult result;

	public int getKind() {
		return kind;
	}
	
	public String getText() {
		return text;
	}
	
	/**
	 * Completion result that can be nested within other results. Optional.
	 */
	public CompletionResult getResult() {
		return result;
	}
	
	@Override
	public String toString() {
		// kind must be a valid index into ChunkKindNames.chunkKindNames, or toString throws
		// ArrayIndexOutOfBoundsException.
		return MessageFormat.format("kind={0} ({1}), text=\"{2}\"",
				kind, ChunkKindNames.chunkKindNames[kind], text);
	}
}
