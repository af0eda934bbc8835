/*
 * Holds an integer index together with a string; both are set once in the constructor and only
 * read afterwards.
 */
package name.mivitec.android.ui.editor;

/**
 * Pair
 */
public class IndexedText {
    private int index;
    private String text;

    public String getText() {
        return text;
    }

    public int getIndex() {
        return index;
    }

    public IndexedText(int index, String text) {
        this.index = index;
        this.text = text;
    }
}
