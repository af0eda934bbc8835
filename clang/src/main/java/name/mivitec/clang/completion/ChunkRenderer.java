/*
 * Strategy for one completion chunk: accepts decides whether this renderer handles it, and the two
 * render methods append styled or plain text, receiving the CompletionRenderer for recursion.
 */
package name.mivitec.clang.completion;

import android.text.SpannableStringBuilder;

import name.mivitec.android.ui.editor.Theme;
import name.mivitec.clang.dto.complete.CompletionChunk;
import name.mivitec.clang.dto.complete.CompletionResult;

public interface ChunkRenderer {
    boolean accepts(CompletionResult result, CompletionChunk chunk);
    void render(SpannableStringBuilder builder, CompletionResult result, int index, Theme theme, CompletionRenderer renderer);
    void renderPlain(StringBuilder builder, CompletionResult result, int index, CompletionRenderer renderer);
}
