/*
 * Turns a completion result into display text by walking its chunks in order. For each chunk, the
 * first renderer whose matches accepts it appends that chunk. Both outputs share this dispatch: a
 * styled Editable that uses the theme, and a plain String. Renderers may call back into the
 * formatter, so nested results reuse the same renderer list and theme.
 */
package name.mivitec.clang.completion;

import android.text.Editable;
import android.text.SpannableStringBuilder;

import name.mivitec.android.ui.editor.Theme;
import name.mivitec.clang.dto.complete.CompletionChunk;
import name.mivitec.clang.dto.complete.CompletionResult;

public class CompletionFormatter {
    /**
     * Order matters because the first match wins. DefaultRenderer accepts every chunk, so any
     * renderer placed after it would never be reached.
     */
    private ChunkRenderer[] renderers = {
        new ResultTypeRenderer(),
        new TypedTextRenderer(),
        new PlaceholderRenderer(),
        new OptionalRenderer(),
        new SilentRenderer(),
        new DefaultRenderer()
    };

    private Theme theme;

    public CompletionFormatter() {
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    /**
     * Call setTheme first: the theme is handed unchanged to every renderer, and several of them
     * read colors from it.
     */
    public Editable formatSpannable(CompletionResult completionResult) {
        SpannableStringBuilder b = new SpannableStringBuilder();
        for(int i = 0; i < completionResult.getChunks().length; i++) {
            ChunkRenderer renderer = findRenderer(completionResult, i);
            renderer.renderSpannable(b, completionResult, i, theme, this);

        }
        return b;
    }

    public String formatPlain(CompletionResult completionResult) {
        StringBuilder b = new StringBuilder();
        for(int i = 0; i < completionResult.getChunks().length; i++) {
            ChunkRenderer renderer = findRenderer(completionResult, i);
            renderer.renderPlain(b, completionResult, i, this);
        }
        return b.toString();
    }

    private ChunkRenderer findRenderer(CompletionResult completionResult, int index) {
        CompletionChunk chunk = completionResult.getChunks()[index];
        for(ChunkRenderer r : renderers)
            if (r.matches(completionResult, chunk))
                return r;
        return null;
    }
}
