/*
 * Handles kind 0 chunks, which carry a nested CompletionResult, by rendering that result
 * recursively through the same CompletionRenderer.
 */
package name.mivitec.clang.completion;

import android.text.SpannableStringBuilder;

import name.mivitec.android.ui.editor.Theme;
import name.mivitec.clang.dto.complete.CompletionChunk;
import name.mivitec.clang.dto.complete.CompletionResult;

public class ResultChunkRenderer implements ChunkRenderer {
    public boolean accepts(CompletionResult result, CompletionChunk chunk) {
        return chunk.getKind() == 0;
    }

    public void render(SpannableStringBuilder builder, CompletionResult result, int index, Theme theme, CompletionRenderer renderer) {
        // The styled form wraps the nested text in square brackets, and appending the nested
        // Editable keeps its spans; a nested "int" becomes "[int]".
        builder.append("[").append(renderer.render(result.getChunks()[index].getResult())).append("]");
    }

    public void renderPlain(StringBuilder builder, CompletionResult result, int index, CompletionRenderer renderer) {
        // The plain form has no brackets, so the same nested result gives just "int".
        builder.append(renderer.renderPlain(result.getChunks()[index].getResult()));
    }
}
