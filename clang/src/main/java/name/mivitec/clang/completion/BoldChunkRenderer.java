/*
 * Renders completion chunks of kind 3 as bold text in the styled view, and appends the same text
 * without styling in the plain view.
 */
package name.mivitec.clang.completion;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import name.mivitec.android.ui.editor.Theme;
import name.mivitec.clang.dto.complete.CompletionChunk;
import name.mivitec.clang.dto.complete.CompletionResult;

public class BoldChunkRenderer implements ChunkRenderer {

    /**
     * Shared static span, so every instance applies the same StyleSpan object.
     */
    private static final StyleSpan BOLD = new StyleSpan(Typeface.BOLD);

    public boolean accepts(CompletionResult result, CompletionChunk chunk) {
        return chunk.getKind() == 3;
    }

    public void render(SpannableStringBuilder builder, CompletionResult result, int index, Theme theme, CompletionRenderer renderer) {
        int start = builder.length();
        builder.append(result.getChunks()[index].getText());
        // The span runs from the length before appending to the length after, so it covers only
        // this chunk; EXCLUSIVE_EXCLUSIVE keeps text appended later by other renderers outside it.
        builder.setSpan(BOLD, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void renderPlain(StringBuilder builder, CompletionResult result, int index, CompletionRenderer renderer) {
        builder.append(result.getChunks()[index].getText());
    }
}
