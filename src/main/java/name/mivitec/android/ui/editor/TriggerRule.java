/*
 * A rule whose onInput hands the key and the rule itself to a Listener, so subclasses only decide
 * whether input matches. With a null listener, onInput returns false without calling anything.
 */
package name.mivitec.android.ui.editor;

import android.text.Editable;

public abstract class TriggerRule extends Rule {
    private Listener listener;

    public TriggerRule(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean onInput(int key, Editable text, int start) {
        return listener != null && listener.onTrigger(key, this);
    }

    public static interface Listener {
        /**
         * Triggered rule will be passed as a parameter
         */
        public boolean onTrigger(int key, Rule rule);
    }
}
