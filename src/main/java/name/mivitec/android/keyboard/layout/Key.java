package name.mivitec.android.keyboard.layout;

/**
 * A key: the label drawn on it, the character it sends, the index of its text colour and the gap
 * left before it, in key widths. The flag and the last number of the long constructors are taken
 * as the layout tables give them (false and 0) and change nothing.
 */
public class Key
{
    char label;
    char code;
    int colorIndex;
    float gap;

    public Key(char ch)
    {
        this(ch, 0);
    }

    public Key(char ch, int colorIndex)
    {
        this(ch, colorIndex, false, 0, 0);
    }

    public Key(char ch, int colorIndex, boolean flag, float gap, int extra)
    {
        this(ch, ch, colorIndex, flag, gap, extra);
    }

    public Key(String label, char code, int colorIndex)
    {
        this(label, code, colorIndex, false, 0, 0);
    }

    public Key(String label, char code, int colorIndex, boolean flag, float gap, int extra)
    {
        this(label.charAt(0), code, colorIndex, flag, gap, extra);
    }

    public Key(char label, char code, int colorIndex, boolean flag, float gap, int extra)
    {
        this.label = label;
        this.code = code;
        this.colorIndex = colorIndex;
        this.gap = gap;
    }

    public static String backspaceLabel()
    {
        return "\u232b";
    }

    public static String enterLabel()
    {
        return "\u21b5";
    }

    /**
     * The character the key sends.
     */
    public char getChar()
    {
        return code;
    }

    public char getCode()
    {
        return code;
    }
}
