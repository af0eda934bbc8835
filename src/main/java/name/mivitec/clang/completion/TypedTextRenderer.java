/*
 * Renders chunks of kind 1. Plain output copies the text. Styled output sets it in italics and
 * also colors it with the theme's preprocessor color when the whole result's cursor kind is 501.
 */
package name.mivitec.clang.completion;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.android.ui.editor.Theme;
import name.mivitec.clang.dto.complete.CompletionChunk;
import name.mivitec.clang.dto.complete.CompletionResult;

public class TypedTextRenderer implements ChunkRenderer {
    private static final StyleSpan italicStyle = new StyleSpan(Typeface.ITALIC);

    @Override
    public boolean matches(CompletionResult completionResult, CompletionChunk chunk) {
        return chunk.getKind() == 1;
    }

    @Override
    public void renderSpannable(SpannableStringBuilder b, CompletionResult completionResult, int index, Theme theme, CompletionFormatter formatter) {
        // The length is read before appending so both spans start at this chunk, not at earlier
        // output.
        int prevLen = b.length();
        b.append(completionResult.getChunks()[index].getText());

        // This reads the cursor kind of the completion result, not of the chunk, so any kind 1
        // chunk in such a result is colored.
        if (completionResult.getCursorKind() == 501) {
            b.setSpan(new ForegroundColorSpan(theme.getTokenKindColor(HighlightTokenKind.PREPROCESSOR)), prevLen, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        b.setSpan(italicStyle, prevLen, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void renderPlain(StringBuilder b, CompletionResult completionResult, int index, CompletionFormatter formatter) {
        b.append(completionResult.getChunks()[index].getText());
    }
}
