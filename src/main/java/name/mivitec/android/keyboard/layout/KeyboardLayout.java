package name.mivitec.android.keyboard.layout;

/**
 * Rows of keys placed in a view of a given width. Key positions are (key index, row index);
 * pixel positions are view coordinates.
 */
public interface KeyboardLayout
{
    boolean isMeasured();

    void measure(KeyStyle style, int width, int height);

    double getMeasuredHeight();

    /**
     * The key (index, row) under a pixel position.
     */
    KeyPosition resolve(KeyPosition pixelPosition);

    Key getKeyAt(KeyPosition position);

    int getRowCount();

    float getRowTextSize(int row);

    /**
     * The labels of a row, one char per key.
     */
    char[] getRow(int row);

    /**
     * Where the label of a key is drawn: its left edge and its baseline.
     */
    KeyPosition toPixelPosition(KeyPosition position);

    int getColorIndex(KeyPosition position);
}
