/*
 * Holds the keyboard's colours, tap-circle size and typeface as plain fields, each with a getter
 * and setter. Nothing is checked or copied, so the text colour array stays shared with whoever set
 * it.
 */
package name.mivitec.android.keyboard.layout;

import android.graphics.Typeface;

/**
 * Colours and typeface of the keyboard. Text colours are indexed by each key's colour index.
 */
public class KeyStyle
{
    /**
     * The colour fields stay 0, and the array and typeface stay null, until their setters run.
     */
    private int backgroundColor;
    private int[] textColors;
    private int highlightColor;
    private int touchColor;
    /**
     * This is set through setTouchSize but read through getTouchRadius, so the value given is used
     * as the radius in pixels.
     */
    private int touchSize;
    private Typeface typeface;

    public int getBackgroundColor()
    {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor)
    {
        this.backgroundColor = backgroundColor;
    }

    public int[] getTextColors()
    {
        return textColors;
    }

    public void setTextColors(int[] textColors)
    {
        this.textColors = textColors;
    }

    public int getHighlightColor()
    {
        return highlightColor;
    }

    public void setHighlightColor(int highlightColor)
    {
        this.highlightColor = highlightColor;
    }

    public int getTouchColor()
    {
        return touchColor;
    }

    public void setTouchColor(int touchColor)
    {
        this.touchColor = touchColor;
    }

    /**
     * Radius in pixels of the circle drawn where the keyboard was tapped.
     */
    public int getTouchRadius()
    {
        return touchSize;
    }

    public void setTouchSize(int touchSize)
    {
        this.touchSize = touchSize;
    }

    public Typeface getTypeface()
    {
        return typeface;
    }

    public void setTypeface(Typeface typeface)
    {
        this.typeface = typeface;
    }
}
