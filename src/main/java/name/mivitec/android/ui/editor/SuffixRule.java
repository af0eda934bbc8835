package name.mivitec.android.ui.editor;

import android.text.Editable;

/**
 * Matches when the typed key is the last char of the suffix and the text before the cursor ends with the suffix
 */
public class SuffixRule extends TriggerRule {
    private String suffix;

    public SuffixRule(Listener listener, String suffix)
    {
        super(listener);
        this.suffix = suffix;
        // An empty suffix makes charAt(-1) throw.
        lastChar = suffix.charAt(suffix.length()-1);
    }

    @Override
    public boolean matches(int key, Editable text, int start) {
        // Math.max clamps near the start of text: with suffix "->" and start 1, substring(0, 1)
        // has one char and can never equal the suffix.
        return key == lastChar && text.toString().substring(Math.max(0, start - suffix.length()), start).equals(suffix);
    }

    private int lastChar;
}
