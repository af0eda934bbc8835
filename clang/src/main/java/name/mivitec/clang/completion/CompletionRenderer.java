/*
 * Builds the display text of a completion result by walking its chunks in order and giving each to
 * the first ChunkRenderer that accepts it, producing either a themed Editable or a plain String.
 * Set the theme before calling render, because renderers that apply colors read them from it.
 */
package name.mivitec.clang.completion;

import android.text.Editable;
import android.text.SpannableStringBuilder;

import name.mivitec.android.ui.editor.Theme;
import name.mivitec.clang.dto.complete.CompletionChunk;
import name.mivitec.clang.dto.complete.CompletionResult;

public class CompletionRenderer {

    /**
     * Checked in array order and the first acceptor wins, so DefaultChunkRenderer, which accepts
     * every chunk, must stay last or the kind-specific renderers would never be reached.
     */
    private ChunkRenderer[] renderers = new ChunkRenderer[] {
            new SpacedTypeRenderer(),
            new TypedTextRenderer(),
            new BoldChunkRenderer(),
            new ResultChunkRenderer(),
            new IgnoredChunkRenderer(),
            new DefaultChunkRenderer() //should be last
    };

    private Theme theme;
    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    public Editable render(CompletionResult result) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The index is passed rather than the chunk so renderers can use the chunk's position;
        // DefaultChunkRenderer relies on this to detect index 1.
        for (int i = 0; i < result.getChunks().length; i++) {
            rendererFor(result, i).render(builder, result, i, theme, this);
        }
        return builder;
    }

    public String renderPlain(CompletionResult result) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < result.getChunks().length; i++) {
            rendererFor(result, i).renderPlain(builder, result, i, this);
        }
        return builder.toString();
    }

    private ChunkRenderer rendererFor(CompletionResult result, int i) {
        CompletionChunk chunk = result.getChunks()[i];
        for (ChunkRenderer renderer : renderers) {
            if (renderer.accepts(result, chunk)) {
                return renderer;
            }
        }
        // Not reached while DefaultChunkRenderer is in the list; without it, an unmatched chunk
        // would yield null and the render loop would throw a NullPointerException.
        return null;
    }
}
