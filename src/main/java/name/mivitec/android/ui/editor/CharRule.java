/*
 * Matches when the character just before position start equals the configured one, ignoring key;
 * start must be at least 1.
 */
package name.mivitec.android.ui.editor;

import android.text.Editable;

public class CharRule extends TriggerRule {
    private char character;

    public CharRule(Listener listener, char character)
    {
        super(listener);
        this.character = character;
    }

    @Override
    public boolean matches(int key, Editable text, int start) {
        return text.toString().charAt(start - 1) == character;
    }
}
