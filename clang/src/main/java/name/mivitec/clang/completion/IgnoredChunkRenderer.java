/*
 * Swallows chunks of kind 5 and 20: both render methods append nothing, so these chunks leave no
 * trace in either the styled or the plain completion text.
 */
package name.mivitec.clang.completion;

import android.text.SpannableStringBuilder;

import name.mivitec.android.ui.editor.Theme;
import name.mivitec.clang.dto.complete.CompletionChunk;
import name.mivitec.clang.dto.complete.CompletionResult;

public class IgnoredChunkRenderer implements ChunkRenderer {
    public boolean accepts(CompletionResult result, CompletionChunk chunk) {
        // Listed before DefaultChunkRenderer in CompletionRenderer; otherwise these kinds would
        // fall through to it and be printed.
        return chunk.getKind() == 5 || chunk.getKind() == 20;
    }

    public void render(SpannableStringBuilder builder, CompletionResult result, int index, Theme theme, CompletionRenderer renderer) {
        //nop
    }

    public void renderPlain(StringBuilder builder, CompletionResult result, int index, CompletionRenderer renderer) {
        //nop
    }
}
