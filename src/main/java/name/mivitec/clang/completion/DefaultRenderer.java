/*
 * Fallback renderer that accepts any chunk and writes its text unchanged. The exception is a scope
 * prefix in the second position, which is grayed in styled output and omitted from plain output.
 */
package name.mivitec.clang.completion;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import name.mivitec.android.ui.editor.Theme;
import name.mivitec.clang.dto.complete.CompletionChunk;
import name.mivitec.clang.dto.complete.CompletionResult;

public class DefaultRenderer implements ChunkRenderer {
    @Override
    public boolean matches(CompletionResult completionResult, CompletionChunk chunk) {
        return true;
    }

    /**
     * Only index 1 qualifies. With chunk texts "a", "Outer::", "f", the "Outer::" chunk counts,
     * but the same text at index 0 or 2 does not.
     */
    private boolean isScopeSeparator(CompletionResult completionResult, int index) {
        return index == 1 && completionResult.getChunks()[index].getText().endsWith("::");
    }

    @Override
    public void renderSpannable(SpannableStringBuilder b, CompletionResult completionResult, int index, Theme theme, CompletionFormatter formatter) {
        int prevLen = b.length();
        b.append(completionResult.getChunks()[index].getText());

        if (isScopeSeparator(completionResult, index)) {
            b.setSpan(new ForegroundColorSpan(theme.getGutterTextColor()), prevLen, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public void renderPlain(StringBuilder b, CompletionResult completionResult, int index, CompletionFormatter formatter) {
        // The scope prefix is dropped here, so those three chunks yield "af" when all of them go
        // through this renderer.
        if (!isScopeSeparator(completionResult, index)) {
            b.append(completionResult.getChunks()[index].getText());
        }
    }
}
