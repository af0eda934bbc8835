package name.mivitec.clang.completion;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;

import name.mivitec.android.ui.editor.Theme;
import name.mivitec.clang.dto.complete.CompletionChunk;
import name.mivitec.clang.dto.complete.CompletionResult;

public class PlaceholderRenderer implements ChunkRenderer {
    private static final StyleSpan italicStyle = new StyleSpan(Typeface.ITALIC);

    @Override
    public boolean matches(CompletionResult completionResult, CompletionChunk chunk) {
        return chunk.getKind() == 3;
    }

    @Override
    public void renderSpannable(SpannableStringBuilder b, CompletionResult completionResult, int index, Theme theme, CompletionFormatter formatter) {
        // prevLen is read before the append, so the italic span covers only this chunk's text and
        // none of the earlier output. Each placeholder gets its own span object.
        int prevLen = b.length();
        b.append(completionResult.getChunks()[index].getText());
        b.setSpan(CharacterStyle.wrap(italicStyle), prevLen, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void renderPlain(StringBuilder b, CompletionResult completionResult, int index, CompletionFormatter formatter) {
        // Plain output has no styling, so the placeholder text is appended as is.
        b.append(completionResult.getChunks()[index].getText());
    }
}
