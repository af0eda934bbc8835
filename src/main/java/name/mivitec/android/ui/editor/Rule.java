/*
 * Base for input rules: matches tests a keystroke at position start, and onInput reacts to it.
 */
package name.mivitec.android.ui.editor;

import android.text.Editable;

public abstract class Rule {
    public abstract boolean matches(int key, Editable text, int start);
    public abstract boolean onInput(int key, Editable text, int start);
}
