/*
 * A built-in dark theme that fills every color holder directly with fixed ARGB values, so the
 * inherited getters return them without reading the string fields. Token kinds use the constants
 * below, the background is black, the text is white, and both gutter colors share one opaque grey.
 */
package name.mivitec.android.ui.editor;

import android.graphics.Color;

public class DefaultTheme extends Theme {
    private static final int COLOR_NUMBER = 0xFFD8B100;
    private static final int COLOR_TYPE = 0xFF3D99DA;
    private static final int COLOR_OPERATOR = 0xFF2DBDA4;
    private static final int COLOR_COMMENT = 0xFF7CBE0D;
    private static final int COLOR_PREPROCESSOR = 0xFFA020F0;
    private static final int COLOR_KEYWORD = 0xFFBB6018;
    private static final int COLOR_UNKNOWN = 0xFFFFFFFF;

    public DefaultTheme()
    {
        unknownColorHolder = new ColorHolder(COLOR_UNKNOWN);
        keywordColorHolder = new ColorHolder(COLOR_KEYWORD);
        typeColorHolder = new ColorHolder(COLOR_TYPE);
        preprocessorColorHolder = new ColorHolder(COLOR_PREPROCESSOR);
        commentColorHolder = new ColorHolder(COLOR_COMMENT);
        operatorColorHolder = new ColorHolder(COLOR_OPERATOR);
        numberColorHolder = new ColorHolder(COLOR_NUMBER);

        backgroundColorHolder = new ColorHolder(
                Color.BLACK);
        textColorHolder = new ColorHolder(
                Color.WHITE
        );

        int gutterAlpha = 255;
        // An alpha of 255 with 127 in each channel gives 0xFF7F7F7F, which is used for both gutter
        // lines and gutter text.
        int gutterColor = Color.argb(gutterAlpha, 127, 127, 127);

        gutterLineColorHolder = new ColorHolder(
                gutterColor);
        gutterTextColorHolder = new ColorHolder(
                gutterColor);
    }
}
