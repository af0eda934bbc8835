/*
 * The editor's color scheme, either read from JSON by ThemeLoader or built in code by
 * DefaultTheme. Each color has a string field, filled by deserialization, and a transient holder
 * that caches its int value. A getter returns the cached value, or on first use decodes the string
 * with Color.parseColor and stores the result. validate reads every token-kind color and general
 * color once, so a missing or malformed value surfaces immediately.
 */
package name.mivitec.android.ui.editor;

import android.graphics.Color;

import java.io.Serializable;

public class Theme implements Serializable {

    public Theme() {
    }

    /**
     * Holders start empty through these initializers, which also run when Gson builds the object
     * through the public no-arg constructor. Because they are transient, only the strings are
     * serialized.
     */
    protected transient ColorHolder typeColorHolder = new ColorHolder();
    protected transient ColorHolder keywordColorHolder = new ColorHolder();
    protected transient ColorHolder preprocessorColorHolder = new ColorHolder();
    protected transient ColorHolder commentColorHolder = new ColorHolder();
    protected transient ColorHolder operatorColorHolder = new ColorHolder();
    protected transient ColorHolder numberColorHolder = new ColorHolder();
    protected transient ColorHolder backgroundColorHolder = new ColorHolder();
    protected transient ColorHolder unknownColorHolder = new ColorHolder();
    protected transient ColorHolder textColorHolder = new ColorHolder();
    protected transient ColorHolder gutterLineColorHolder = new ColorHolder();
    protected transient ColorHolder gutterTextColorHolder = new ColorHolder();

    /**
     * These string forms are accepted by Color.parseColor, for example "#FF0000", and are read
     * only while the matching holder is still empty.
     */
    protected String unknownColor;
    protected String keywordColor;
    protected String typeColor;
    protected String preprocessorColor;
    protected String commentColor;
    protected String operatorColor;
    protected String numberColor;
    protected String backgroundColor;
    protected String textColor;
    protected String gutterTextColor;
    protected String gutterLineColor;

    public int getBackgroundColor() {
        return valueOrDecode(backgroundColorHolder, backgroundColor);
    }

    public int getTextColor() {
        return valueOrDecode(textColorHolder, textColor);
    }

    public int getGutterLineColor() {
        return valueOrDecode(gutterLineColorHolder, gutterLineColor);
    }

    public int getGutterTextColor() {
        return valueOrDecode(gutterTextColorHolder, gutterTextColor);
    }

    public int getTokenKindColor(HighlightTokenKind tokenKind)
    {
        int color;
        // Every current kind has a branch, so only a null tokenKind reaches the final throw.
        if (tokenKind == HighlightTokenKind.COMMENT) {
            color = valueOrDecode(commentColorHolder, commentColor);
        } else if (tokenKind == HighlightTokenKind.KEYWORD) {
            color = valueOrDecode(keywordColorHolder, keywordColor);
        } else if (tokenKind == HighlightTokenKind.NUMBER) {
            color = valueOrDecode(numberColorHolder, numberColor);
        } else if (tokenKind == HighlightTokenKind.OPERATOR) {
            color = valueOrDecode(operatorColorHolder, operatorColor);
        } else if (tokenKind == HighlightTokenKind.PREPROCESSOR) {
            color = valueOrDecode(preprocessorColorHolder, preprocessorColor);
        } else if (tokenKind == HighlightTokenKind.TYPE) {
            color = valueOrDecode(typeColorHolder, typeColor);
        } else if (tokenKind == HighlightTokenKind.UNKNOWN) {
            color = valueOrDecode(unknownColorHolder, unknownColor);
        }
        else
        {
            throw new RuntimeException("Unknown HighlightTokenKind kind");
        }

        return color;
    }

    protected int valueOrDecode(ColorHolder colorHolder, String colorString)
    {
        // decoded lazily and cached in the holder
        if (colorHolder.value == null)
        {
            colorHolder.value = decodeColor(colorString);
        }
        return colorHolder.value;
    }

    protected int decodeColor(String color)
    {
        int result;
        try {
            // Color.parseColor throws IllegalArgumentException for an unknown color; the exception
            // is logged and rethrown unchanged, so callers see its original type.
            result = Color.parseColor(color);
        }
        catch (RuntimeException ex)
        {
            ex.printStackTrace();
            throw ex;
        }
        return result;
    }

    protected String encodeColor(int color)
    {
        // For example, 0xFF3D99DA becomes "#ff3d99da", which parseColor decodes back to the same
        // int.
        return "#" + Integer.toHexString(color);
    }

    /**
     * A null value means the color is not decoded yet. This is a non-static inner class, so each
     * holder is tied to its Theme instance.
     */
    protected class ColorHolder
    {
        public ColorHolder() {}

        public ColorHolder(int value) {
            this.value = value;
        }

        Integer value;
    }

    public void validate()
    {
        // The getters are called only for their effect: each one decodes and caches its color, so
        // any bad or absent string fails here rather than at first use.
        for (HighlightTokenKind tokenKind : HighlightTokenKind.values())
        {
            getTokenKindColor(tokenKind);
        }

        // validate general colors
        getBackgroundColor();
        getTextColor();
        getGutterLineColor();
        getGutterTextColor();
    }
}
