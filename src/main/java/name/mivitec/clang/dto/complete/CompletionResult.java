package name.mivitec.clang.dto.complete;

import java.text.MessageFormat;

import name.mivitec.clang.Idto;
import name.mivitec.clang.dto.CursorKindNames;

/**
 * A single proposed code completion result (e.g. suggested method call)
 */
public class CompletionResult implements Idto {

	/**
	 * Corresponding cursor kind.
	 */
	private int cursorKind;
	
	/**
	 * Relative priority (the less, the better).
	 */
	private int priority;
	
	/**
	 * Availability status based on context information, language standard and target platform.
	 */
	private int availability;
	
	/**
	 * List of general code annotations for this result (such as "const" for methods).
	 */
	private String[] annotations;
	
	/**
	 * Text to be shown as a comment for results.
	 * May be null if description of result is not available.
	 */
	private String briefComment;
	
	/**
	 * The parts of this result
	 */
	private CompletionChunk[] chunks;
	
	public int getCursorKind() {
		return cursorKind;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public int getAvailability() {
		return availability;
	}
	
	/**
	 * Returns the field array itself, so changes a caller makes to its elements show up in this
	 * result.
	 */
	public String[] getAnnotations() {
		return annotations;
	}
	
	public String getBriefComment() {
		return briefComment;
	}
	
	/**
	 * The chunk(s) that this result comprises
	 */
	public CompletionChunk[] getChunks() {
		return chunks;
	}
	
	@Override
	public String toString() {
		// Throws NullPointerException if annotations or chunks is null. It throws
		// ArrayIndexOutOfBoundsException if availability is out of range for
		// AvailabilityNames.names. A cursorKind with no name prints as "null".
		return MessageFormat.format(
				"curKind={0} ({1}), pr={2}, av={3} ({4}), annCount={5}, comment=\"{6}\", chunksCount={7}",
				cursorKind, CursorKindNames.getKindName(cursorKind),
				priority, 
				availability, AvailabilityNames.names[availability],
				annotations.length,
				briefComment,
				chunks.length);
	}
}
