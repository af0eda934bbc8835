/*
 * Renders kind 15 chunks only in the styled view, as their text plus a trailing space colored with
 * the theme's TYPE token color; in the plain view the chunk is left out entirely.
 */
package name.mivitec.clang.completion;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.android.ui.editor.Theme;
import name.mivitec.clang.dto.complete.CompletionChunk;
import name.mivitec.clang.dto.complete.CompletionResult;

public class SpacedTypeRenderer implements ChunkRenderer {
    public boolean accepts(CompletionResult result, CompletionChunk chunk) {
        return chunk.getKind() == 15;
    }

    public void render(SpannableStringBuilder builder, CompletionResult result, int index, Theme theme, CompletionRenderer renderer) {
        int start = builder.length();
        // The space separates this chunk from the next one and falls inside the colored span:
        // "int" becomes "int " with the span covering 4 characters.
        builder.append(result.getChunks()[index].getText()).append(" ");
        int typeColor = theme.getTokenKindColor(HighlightTokenKind.TYPE);
        builder.setSpan(new ForegroundColorSpan(typeColor), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Appending nothing keeps type text out of the plain string.
     */
    public void renderPlain(StringBuilder builder, CompletionResult result, int index, CompletionRenderer renderer) {
        //nop
    }
}
