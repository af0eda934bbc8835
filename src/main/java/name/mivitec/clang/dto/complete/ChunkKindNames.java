/*
 * Holds twenty-one chunk kind names in a fixed order, so an index picks a name: for example, 0
 * gives Optional, 6 gives LeftParen and 20 gives VerticalSpace.
 */
package name.mivitec.clang.dto.complete;

public class ChunkKindNames {

	public static final String[] chunkKindNames = new String[] {
			"Optional",
			"TypedText",
			"Text",
			"Placeholder",
			"Informative",
			"CurrentParameter",
			"LeftParen",
			"RightParen",
			"LeftBracket",
			"RightBracket",
			"LeftBrace",
			"RightBrace",
			"LeftAngle",
			"RightAngle",
			"Comma",
			"ResultType",
			"Colon",
			"SemiColon",
			"Equal",
			"HorizontalSpace",
			"VerticalSpace",
	};
	
}
