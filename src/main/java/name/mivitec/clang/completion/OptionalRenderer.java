/*
 * Handles chunks of kind 0, which carry a nested completion result, by formatting that result
 * recursively through the same formatter.
 */
package name.mivitec.clang.completion;

import android.text.SpannableStringBuilder;

import name.mivitec.android.ui.editor.Theme;
import name.mivitec.clang.dto.complete.CompletionChunk;
import name.mivitec.clang.dto.complete.CompletionResult;

public class OptionalRenderer implements ChunkRenderer {
    @Override
    public boolean matches(CompletionResult completionResult, CompletionChunk chunk) {
        return chunk.getKind() == 0;
    }

    @Override
    public void renderSpannable(SpannableStringBuilder b, CompletionResult completionResult, int index, Theme theme, CompletionFormatter formatter) {
        b.append("[");
        // Styled output brackets the nested text, so a nested result that formats to ", int y"
        // shows as "[, int y]".
        b.append(formatter.formatSpannable(completionResult.getChunks()[index].getResult()));
        b.append("]");
    }

    @Override
    public void renderPlain(StringBuilder b, CompletionResult completionResult, int index, CompletionFormatter formatter) {
        // No brackets here: the same nested result yields ", int y".
        b.append(formatter.formatPlain(completionResult.getChunks()[index].getResult()));
    }
}
