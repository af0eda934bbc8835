/*
 * Fits rows of keys into a view width as a grid of equal-width keys and maps between key indexes
 * and pixels. measure derives the key width, text size, row height and each key's left edge, which
 * resolve, toPixelPosition and getMeasuredHeight read, so those need a measure with a positive
 * width first. scaleKeys clears the measured flag so that the next measure applies the new scale.
 */
package name.mivitec.android.keyboard.layout;

/**
 * Lays the rows out one under another. All keys are equally wide, so that the longest row (gaps
 * included) fills the width; the label size is the key width times (1 + scale).
 */
public class BaseKeyboardLayout implements KeyboardLayout
{
    private Key[][] keys;
    private char[][] rows;
    /**
     * Stays 0 until scaleKeys runs, so the text size then equals the key width.
     */
    private float scale;
    private boolean measured;
    private float keyWidth;
    private float textSize;
    private float rowHeight;
    private float[][] lefts;

    public BaseKeyboardLayout(Key[][] keys)
    {
        this.keys = keys;
        rows = new char[keys.length][];
        for (int r = 0; r < keys.length; r++)
        {
            rows[r] = new char[keys[r].length];
            for (int k = 0; k < keys[r].length; k++)
                rows[r][k] = keys[r][k].label;
        }
    }

    protected void scaleKeys(float scale)
    {
        this.scale = scale;
        measured = false;
    }

    @Override
    public boolean isMeasured()
    {
        return measured;
    }

    /**
     * A width of 0 (a view not laid out yet) leaves the layout unmeasured.
     */
    @Override
    public void measure(KeyStyle style, int width, int height)
    {
        if (width <= 0)
            return;
        float units = 0;
        for (Key[] row : keys)
        {
            float rowUnits = 0;
            for (Key key : row)
                rowUnits += 1 + key.gap;
            units = Math.max(units, rowUnits);
        }
        // Example: width 1000, with one row of ten keys and one row of nine keys behind a 0.5 gap,
        // gives 10 units, keyWidth 100, textSize 100 at scale 0 and rowHeight 125.
        keyWidth = width / units;
        textSize = keyWidth * (1 + scale);
        rowHeight = textSize * 1.25f;
        lefts = new float[keys.length][];
        for (int r = 0; r < keys.length; r++)
        {
            lefts[r] = new float[keys[r].length];
            float x = 0;
            for (int k = 0; k < keys[r].length; k++)
            {
                x += keys[r][k].gap * keyWidth;
                lefts[r][k] = x;
                x += keyWidth;
            }
        }
        measured = true;
    }

    @Override
    public double getMeasuredHeight()
    {
        return rowHeight * keys.length;
    }

    @Override
    public KeyPosition resolve(KeyPosition pixelPosition)
    {
        // Points below the last row clamp to the last row.
        int row = Math.min(keys.length - 1, (int) (pixelPosition.y / rowHeight));
        int key = 0;
        // Picks the last key whose left edge is at or before x, so a point in a gap belongs to the
        // key before the gap, and a point left of every key gives key 0.
        while (key + 1 < lefts[row].length && lefts[row][key + 1] <= pixelPosition.x)
            key++;
        return new KeyPosition(key, row);
    }

    @Override
    public Key getKeyAt(KeyPosition position)
    {
        return keys[position.y][position.x];
    }

    @Override
    public int getRowCount()
    {
        return keys.length;
    }

    @Override
    public float getRowTextSize(int row)
    {
        return textSize;
    }

    @Override
    public char[] getRow(int row)
    {
        return rows[row];
    }

    @Override
    public KeyPosition toPixelPosition(KeyPosition position)
    {
        // a monospace glyph is about 0.6 of the text size wide; it is centred in its key
        float left = lefts[position.y][position.x] + Math.max(0, (keyWidth - 0.6f * textSize) / 2);
        // The baseline sits three quarters of the way down the row; with a key width and text size
        // of 100, the label starts 20 pixels into its key.
        return new KeyPosition((int) Math.ceil(left), (int) (rowHeight * (position.y + 0.75f)));
    }

    @Override
    public int getColorIndex(KeyPosition position)
    {
        return getKeyAt(position).colorIndex;
    }
}
