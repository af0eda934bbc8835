/*
 * Handles chunks of kind 15. In styled output their text appears in the theme's type color,
 * followed by a space. In plain output they are left out.
 */
package name.mivitec.clang.completion;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.android.ui.editor.Theme;
import name.mivitec.clang.dto.complete.CompletionChunk;
import name.mivitec.clang.dto.complete.CompletionResult;

public class ResultTypeRenderer implements ChunkRenderer {
    @Override
    public boolean matches(CompletionResult completionResult, CompletionChunk chunk) {
        return chunk.getKind() == 15;
    }

    @Override
    public void renderSpannable(SpannableStringBuilder b, CompletionResult completionResult, int index, Theme theme, CompletionFormatter formatter) {
        int prevLen = b.length();
        b.append(completionResult.getChunks()[index].getText());
        // The space is appended before setSpan, so the color range covers it too: text "int"
        // becomes "int " with all four characters colored.
        b.append(" ");
        b.setSpan(new ForegroundColorSpan(theme.getTokenKindColor(HighlightTokenKind.TYPE)), prevLen, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Appends nothing, so the chunk's text appears only in styled output.
     */
    @Override
    public void renderPlain(StringBuilder b, CompletionResult completionResult, int index, CompletionFormatter formatter) {
    }
}
