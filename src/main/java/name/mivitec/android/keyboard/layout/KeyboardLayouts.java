package name.mivitec.android.keyboard.layout;

/**
 * A set of layouts that the keyboard switches between: the default one, the shifted one and the
 * alt one. A set built of lowercase, uppercase and symbol layouts gives them under those names.
 */
public interface KeyboardLayouts
{
    KeyboardLayout getLowercaseLayout();

    KeyboardLayout getUppercaseLayout();

    KeyboardLayout getSymbolLayout();

    default KeyboardLayout getDefaultLayout()
    {
        return getLowercaseLayout();
    }

    default KeyboardLayout getShiftedLayout()
    {
        return getUppercaseLayout();
    }

    default KeyboardLayout getAltLayout()
    {
        return getSymbolLayout();
    }
}
