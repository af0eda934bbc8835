/*
 * Consumes chunks of kind 5 or 20 and appends nothing in either format. It sits before
 * DefaultRenderer in the formatter, which would otherwise print their text.
 */
package name.mivitec.clang.completion;

import android.text.SpannableStringBuilder;

import name.mivitec.android.ui.editor.Theme;
import name.mivitec.clang.dto.complete.CompletionChunk;
import name.mivitec.clang.dto.complete.CompletionResult;

public class SilentRenderer implements ChunkRenderer {
    @Override
    public boolean matches(CompletionResult completionResult, CompletionChunk chunk) {
        return chunk.getKind() == 5 || chunk.getKind() == 20;
    }

    @Override
    public void renderSpannable(SpannableStringBuilder b, CompletionResult completionResult, int index, Theme theme, CompletionFormatter formatter) {
        // matching chunks are left out of the output
    }

    /**
     * Plain output skips these chunks as well, keeping both formats consistent.
     */
    @Override
    public void renderPlain(StringBuilder b, CompletionResult completionResult, int index, CompletionFormatter formatter) {

    }
}
