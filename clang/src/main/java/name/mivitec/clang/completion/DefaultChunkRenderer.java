/*
 * Fallback renderer that accepts any chunk and appends its text unchanged, except for a scope
 * qualifier, which is tinted in the styled view and dropped from the plain view.
 */
package name.mivitec.clang.completion;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import name.mivitec.android.ui.editor.Theme;
import name.mivitec.clang.dto.complete.CompletionChunk;
import name.mivitec.clang.dto.complete.CompletionResult;

public class DefaultChunkRenderer implements ChunkRenderer {
    public boolean accepts(CompletionResult result, CompletionChunk chunk) {
        return true;
    }

    /**
     * Only the chunk at index 1 can qualify: "std::" at index 1 returns true, while the same text
     * at index 0 or 2 returns false.
     */
    private boolean isScopeQualifier(CompletionResult result, int index) {
        return index == 1 && result.getChunks()[index].getText().endsWith("::");
    }

    public void render(SpannableStringBuilder builder, CompletionResult result, int index, Theme theme, CompletionRenderer renderer) {
        int start = builder.length();
        builder.append(result.getChunks()[index].getText());
        if (isScopeQualifier(result, index)) {
            //"scope::" is drawn in the gutter text color
            builder.setSpan(new ForegroundColorSpan(theme.getGutterTextColor()), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public void renderPlain(StringBuilder builder, CompletionResult result, int index, CompletionRenderer renderer) {
        // Leaving the qualifier out means a result whose chunk 1 is "ns::" and chunk 2 is "name"
        // renders styled as "ns::name" but plain as "name".
        if (!isScopeQualifier(result, index))
        {
            builder.append(result.getChunks()[index].getText());
        }
    }
}
