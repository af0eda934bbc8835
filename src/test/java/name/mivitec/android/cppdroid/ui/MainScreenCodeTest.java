/*
 * Checks what the main screen's editor does with typed and opened code through libclang: syntax
 * colouring, member completion after a dot, the diagnostics list with its fix-it button, the
 * outline navigator and brace handling. Each test opens or types code with the inherited helpers.
 * It then waits with await until background work has produced results, and acts on the resulting
 * list or editor text.
 */
package name.mivitec.android.cppdroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import name.mivitec.android.cppdroid.R;
import name.mivitec.clang.dto.diag.Diagnostic;

/** What the editor of the main screen does with typed code through libclang. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenCodeTest extends MainScreen {

    private String text() {
        return editor().getText().toString();
    }

    @Test
    public void typedCodeIsHighlighted() throws Exception {
        type("int value = 42;\n");
        // Only the first three characters, the keyword int, are checked for a colour span.
        await(() -> editor().getText().getSpans(0, 3, ForegroundColorSpan.class).length > 0);
    }

    @Test
    public void completionAfterADotListsTheMembersAndInsertsTheChosenOne() throws Exception {
        open("members", "struct Point { int xpos; int ypos; };\nint main() { Point p; p\n");
        // Puts the cursor after "p" and before the final newline, so the dot is typed as "p.".
        editor().setSelection(text().length() - 1);
        type(".");
        // Advances the main looper by 200 ms so a completion request that runs after a delay gets
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        await(() -> activity.findViewById(R.id.Autocomplete_list) != null);
        ListView list = activity.findViewById(R.id.Autocomplete_list);
        int ypos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Takes the last entry whose text contains ypos; if none does, the index stays -1 and
            // the click finds nothing to insert.
            if (String.valueOf(list.getAdapter().getItem(i)).contains("ypos")) ypos = i;
        }
        list.performItemClick(null, ypos, ypos);
        assertTrue(text(), text().contains("p.ypos\n"));
    }

    @Test
    public void diagnosticsListTheErrorItsFixItMendsItAndAClickJumpsToIt() throws Exception {
        open("broken", "int main() {\n    int a = 1\n    return a;\n}\n");
        // The diagnostics list is a private field of the activity, read by reflection.
        ListView list = ReflectionHelpers.getField(activity, "diagnosticsList");
        await(() -> list.getAdapter().getCount() > 0);
        ListAdapter adapter = list.getAdapter();
        Diagnostic error = (Diagnostic) adapter.getItem(0);
        // Clicking the first diagnostic is expected to put the cursor on its reported offset.
        list.performItemClick(null, 0, 0);
        assertEquals(error.getLocation().getOffset(), editor().getSelectionStart());

        // Builds the row view for the first diagnostic to reach its fix button, which should
        // insert the missing semicolon after "int a = 1".
        View row = adapter.getView(0, null, list);
        row.findViewById(R.id.Diagnostic_fixButton).performClick();
        assertTrue(text(), text().contains("int a = 1;"));
    }

    @Test
    public void outlineListsTheFunctionsAndAClickJumpsToOne() throws Exception {
        open("outline", "int add(int a, int b) { return a + b; }\nint main() { return add(1, 2); }\n");
        ListView tree = activity.findViewById(R.id.Main_navigator);
        await(() -> tree.getAdapter().getCount() >= 2);
        int main = -1;
        for (int i = 0; i < tree.getAdapter().getCount(); i++) {
            if (String.valueOf(tree.getAdapter().getItem(i)).contains("main")) main = i;
        }
        // The row view is passed so the click goes through the navigator like a tap; the cursor
        // should then sit at the first "main" in the text, its declaration.
        tree.performItemClick(tree.getAdapter().getView(main, null, tree), main, tree.getAdapter().getItemId(main));
        assertEquals(text().indexOf("main"), editor().getSelectionStart());
    }

    @Test
    public void aTypedBraceIsClosedAndEnterBetweenThemIndents() throws Exception {
        open("braces", "int main()");
        editor().setSelection(text().length());
        type(" {");
        // Waits for the editor to finish reacting, so the automatic closing brace is in place
        // before checking.
        settle();
        assertEquals("int main() {}", text());
        type("\n");
        // Enter between the braces is expected to open a line indented by four spaces and move the
        // closing brace below it, with the cursor at the end of the indent, just before "\n}".
        await(() -> text().startsWith("int main() {\n    \n}"));
        assertEquals(text().indexOf("\n}") , editor().getSelectionStart());
    }
}
