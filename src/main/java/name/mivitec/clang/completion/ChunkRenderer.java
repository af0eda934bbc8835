/*
 * Renders the chunk at a given index of a completion result as styled or plain text. matches picks
 * the chunks a renderer handles, and the formatter is passed in so nested results can be formatted
 * recursively.
 */
package name.mivitec.clang.completion;

import android.text.SpannableStringBuilder;

import name.mivitec.android.ui.editor.Theme;
import name.mivitec.clang.dto.complete.CompletionChunk;
import name.mivitec.clang.dto.complete.CompletionResult;

public interface ChunkRenderer {
    void renderSpannable(SpannableStringBuilder b, CompletionResult completionResult, int index, Theme theme, CompletionFormatter formatter);
    void renderPlain(StringBuilder b, CompletionResult completionResult, int index, CompletionFormatter formatter);
    boolean matches(CompletionResult completionResult, CompletionChunk chunk);
}
