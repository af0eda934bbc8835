package name.mivitec.android.keyboard.layout;

/**
 * A point of the keyboard: in pixels, or a key index (x) in a row (y), as the caller uses it.
 */
public class KeyPosition
{
    public int x;
    public int y;

    public KeyPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
