package name.mivitec.android.keyboard;

public final class R {
    public static final class attr {
        public static final int bgColor=0x7f010065;
        public static final int drawTap=0x7f01006c;
        public static final int hlColor=0x7f010066;
        public static final int hlDelay=0x7f010069;
        public static final int spaceDelay=0x7f01006a;
        public static final int textColors=0x7f010068;
        public static final int touchColor=0x7f010067;
        public static final int touchSize=0x7f01006b;
    }
    public static final class styleable {
        /** Attributes that can be used with a KeyboardView.
        <p>Includes the following attributes:</p>
        <table>
        <colgroup align="left" />
        <colgroup align="left" />
        <tr><th>Attribute</th><th>Description</th></tr>
        <tr><td><code>{@link #KeyboardView_bgColor name.mivitec.android.keyboard:bgColor}</code></td><td></td></tr>
        <tr><td><code>{@link #KeyboardView_drawTap name.mivitec.android.keyboard:drawTap}</code></td><td></td></tr>
        <tr><td><code>{@link #KeyboardView_hlColor name.mivitec.android.keyboard:hlColor}</code></td><td></td></tr>
        <tr><td><code>{@link #KeyboardView_hlDelay name.mivitec.android.keyboard:hlDelay}</code></td><td></td></tr>
        <tr><td><code>{@link #KeyboardView_spaceDelay name.mivitec.android.keyboard:spaceDelay}</code></td><td></td></tr>
        <tr><td><code>{@link #KeyboardView_textColors name.mivitec.android.keyboard:textColors}</code></td><td></td></tr>
        <tr><td><code>{@link #KeyboardView_touchColor name.mivitec.android.keyboard:touchColor}</code></td><td></td></tr>
        <tr><td><code>{@link #KeyboardView_touchSize name.mivitec.android.keyboard:touchSize}</code></td><td></td></tr>
        </table>
        @see #KeyboardView_bgColor
        @see #KeyboardView_drawTap
        @see #KeyboardView_hlColor
        @see #KeyboardView_hlDelay
        @see #KeyboardView_spaceDelay
        @see #KeyboardView_textColors
        @see #KeyboardView_touchColor
        @see #KeyboardView_touchSize
         */
        public static final int[] KeyboardView = {
            0x7f010065, 0x7f010066, 0x7f010067, 0x7f010068,
            0x7f010069, 0x7f01006a, 0x7f01006b, 0x7f01006c
        };
        /**
          <p>This symbol is the offset where the {@link name.mivitec.android.keyboard.R.attr#bgColor}
          attribute's value can be found in the {@link #KeyboardView} array.
        @attr name name.mivitec.android.keyboard:bgColor
        */
        public static final int KeyboardView_bgColor = 0;
        /**
          <p>This symbol is the offset where the {@link name.mivitec.android.keyboard.R.attr#drawTap}
          attribute's value can be found in the {@link #KeyboardView} array.
        @attr name name.mivitec.android.keyboard:drawTap
        */
        public static final int KeyboardView_drawTap = 7;
        /**
          <p>This symbol is the offset where the {@link name.mivitec.android.keyboard.R.attr#hlColor}
          attribute's value can be found in the {@link #KeyboardView} array.
        @attr name name.mivitec.android.keyboard:hlColor
        */
        public static final int KeyboardView_hlColor = 1;
        /**
          <p>This symbol is the offset where the {@link name.mivitec.android.keyboard.R.attr#hlDelay}
          attribute's value can be found in the {@link #KeyboardView} array.
        @attr name name.mivitec.android.keyboard:hlDelay
        */
        public static final int KeyboardView_hlDelay = 4;
        /**
          <p>This symbol is the offset where the {@link name.mivitec.android.keyboard.R.attr#spaceDelay}
          attribute's value can be found in the {@link #KeyboardView} array.
        @attr name name.mivitec.android.keyboard:spaceDelay
        */
        public static final int KeyboardView_spaceDelay = 5;
        /**
          <p>This symbol is the offset where the {@link name.mivitec.android.keyboard.R.attr#textColors}
          attribute's value can be found in the {@link #KeyboardView} array.
        @attr name name.mivitec.android.keyboard:textColors
        */
        public static final int KeyboardView_textColors = 3;
        /**
          <p>This symbol is the offset where the {@link name.mivitec.android.keyboard.R.attr#touchColor}
          attribute's value can be found in the {@link #KeyboardView} array.
        @attr name name.mivitec.android.keyboard:touchColor
        */
        public static final int KeyboardView_touchColor = 2;
        /**
          <p>This symbol is the offset where the {@link name.mivitec.android.keyboard.R.attr#touchSize}
          attribute's value can be found in the {@link #KeyboardView} array.
        @attr name name.mivitec.android.keyboard:touchSize
        */
        public static final int KeyboardView_touchSize = 6;
    };
    public static final class xml {
        public static final int method = 0x7f050000;
    }
}
