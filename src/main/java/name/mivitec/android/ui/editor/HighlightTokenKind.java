/*
 * Token categories, each of which Theme.getTokenKindColor maps to its own color entry.
 */
package name.mivitec.android.ui.editor;

public enum HighlightTokenKind {
    UNKNOWN,
    KEYWORD,
    TYPE,
    PREPROCESSOR,
    COMMENT,
    OPERATOR,
    NUMBER
}
