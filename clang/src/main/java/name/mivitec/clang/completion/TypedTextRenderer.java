/*
 * Renders kind 1 chunks as bold text in the styled view, also colored with the theme's
 * PREPROCESSOR token color when the enclosing result's cursor kind is 501; the plain view appends
 * the text unchanged.
 */
package name.mivitec.clang.completion;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.android.ui.editor.Theme;
import name.mivitec.clang.dto.complete.CompletionChunk;
import name.mivitec.clang.dto.complete.CompletionResult;

public class TypedTextRenderer implements ChunkRenderer {

    /**
     * Shared static span used by every instance of this renderer.
     */
    private static final StyleSpan BOLD = new StyleSpan(Typeface.BOLD);

    public boolean accepts(CompletionResult result, CompletionChunk chunk) {
        return chunk.getKind() == 1;
    }

    public void render(SpannableStringBuilder builder, CompletionResult result, int index, Theme theme, CompletionRenderer renderer) {
        int start = builder.length();
        builder.append(result.getChunks()[index].getText());
        // The test reads the cursor kind of the whole CompletionResult, not of the chunk, so every
        // kind 1 chunk in such a result receives the color.
        if (result.getCursorKind() == 501) {
            builder
                    .setSpan(new ForegroundColorSpan(theme.getTokenKindColor(HighlightTokenKind.PREPROCESSOR)),
                            start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Bold is applied over the same range whether or not the color step ran, so a colored
        // chunk shows both styles.
        builder.setSpan(BOLD, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void renderPlain(StringBuilder builder, CompletionResult result, int index, CompletionRenderer renderer) {
        builder.append(result.getChunks()[index].getText());
    }
}
