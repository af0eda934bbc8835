/*
 * Runs the clang engine on small programs typed into a source file and checks what it sends out.
 * Most tests parse through ClangFixture and read what the Recorder collected: highlight tokens,
 * diagnostics, entities and blocks. Some also ask the engine directly for completions, indent
 * levels or tokens. Those results are then fed into the app's adapters, and the tests check the
 * rows they render. Last come the engine's recovery paths: an edit after a failed parse, a parse
 * with every library included, and serialized state and file restored into a new engine that must
 * keep working without a fresh parse.
 */
package name.mivitec.clang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import name.mivitec.android.cppdroid.core.SourceFile;
import name.mivitec.android.cppdroid.engine.StubHeaderEngine;
import name.mivitec.android.ui.R;
import name.mivitec.android.ui.adapter.CodeCompleteAdapter;
import name.mivitec.android.ui.adapter.CodeCompleteItem;
import name.mivitec.android.ui.adapter.DiagnosticAdapter;
import name.mivitec.android.ui.editor.DefaultTheme;
import name.mivitec.android.ui.editor.HighlightToken;
import name.mivitec.android.ui.tree.EntityTreeAdapter;
import name.mivitec.android.ui.tree.TreeBuildConfiguration;
import name.mivitec.android.ui.tree.TreeBuilder;
import name.mivitec.clang.completion.CompletionFilter;
import name.mivitec.clang.completion.CompletionFormatter;
import name.mivitec.clang.dto.complete.CompletionResult;
import name.mivitec.clang.dto.diag.Diagnostic;
import name.mivitec.clang.dto.index.Entity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeViewList;

/**
 * The engine as the main screen runs it, on programs typed into a source file.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartEngineTest {

    /** The kind of the token that starts where text does. */
    private static String kindAt(List<HighlightToken> tokens, String program, String text) {
        // Looks tokens up by start offset, so order in the list does not matter; for example "int
        // x" resolves to the first "int", inside the struct. A text missing from the program gives
        // -1, which no token should start at.
        int start = program.indexOf(text);
        for (HighlightToken token : tokens) {
            if (token.getStart() == start) {
                return token.getKind().name();
            }
        }
        // A null here makes the calling assertEquals fail and show null as the actual kind.
        return null;
    }

    @Test
    public void highlightsKeywordsLiteralsCommentsTypesAndPreprocessor() throws Exception {
        // The PREPROCESSOR token is looked up at "define", after the '#'. "Point p" is distinct
        // from "struct Point", so it checks that a use of the struct's name is marked as a TYPE.
        String program = "// note\n#define LIMIT 10\nstruct Point { int x; };\nint main() { Point p; return 7; }\n";
        ClangFixture.Recorder recorder = ClangFixture.parse(program);
        StubHeaderEngine engine = recorder.engine;

        List<HighlightToken> tokens = recorder.highlights;
        assertEquals("COMMENT", kindAt(tokens, program, "// note"));
        assertEquals("PREPROCESSOR", kindAt(tokens, program, "define"));
        assertEquals("NUMBER", kindAt(tokens, program, "10"));
        assertEquals("TYPE", kindAt(tokens, program, "int x"));
        assertEquals("TYPE", kindAt(tokens, program, "Point p"));
        assertEquals("KEYWORD", kindAt(tokens, program, "return"));
        // With a null argument, tokenize is expected to return a list equal to the highlights
        // already delivered to the recorder.
        assertEquals(tokens, engine.tokenize(null));
    }

    @Test
    public void completesMembersAndScopesThroughTheFormatter() throws Exception {
        String program = "struct Point { int x; int length(int scale) const; };\nnamespace geo { int area; }\n"
                + "void use(Point p, Point *q) {\n  p.x;\n  q->x;\n  geo::area;\n}\n";
        ClangFixture.Recorder recorder = ClangFixture.parse(program);
        StubHeaderEngine engine = recorder.engine;
        SourceFile doc = recorder.doc;

        CompletionFormatter formatter = new CompletionFormatter();
        formatter.setTheme(new DefaultTheme());
        List<String> dot = new ArrayList<String>();
        List<CodeCompleteItem> items = new ArrayList<CodeCompleteItem>();
        // Read as 1-based line and column, (4, 5) is line "  p.x;" at column 5, just after the
        // dot.
        for (CompletionResult result : engine.completeAt(doc, new Point(4, 5))) {
            CodeCompleteItem item = new CodeCompleteItem();
            // The spannable title is styled by the theme; getTitleText below gives its plain text,
            // such as "int x" with the type in front.
            item.setTitle(formatter.formatSpannable(result));
            item.setEntity(result);
            items.add(item);
            dot.add(item.getTitleText());
        }
        // The message is the whole list of titles, so a failure shows what was offered.
        assertTrue(dot.toString(), dot.contains("int x"));
        assertTrue(dot.toString(), dot.contains("int length(int scale) const"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Filtering on "len" leaves only the length method, so the adapter must hold exactly one
        // row.
        CodeCompleteAdapter adapter = new CodeCompleteAdapter(activity, new CompletionFilter(items, null).filterItems("len"),
                new CodeCompleteAdapter.CursorKindIcons(0, 0, 0, 0, 0, 0, 0));
        assertEquals(1, adapter.getCount());
        // A null convertView makes the adapter build a new row under the given parent.
        View row = adapter.getView(0, null, new FrameLayout(activity));
        assertEquals("int length(int scale) const", ((TextView) row.findViewById(R.id.Autocomplete_message)).getText().toString());
        List<String> arrow = new ArrayList<String>();
        // (5, 6) is just after "->" in "  q->x;". formatPlain gives the bare name "x", not the
        // typed title.
        for (CompletionResult result : engine.completeMember(doc, new Point(5, 6))) {
            arrow.add(formatter.formatPlain(result));
        }
        assertTrue(arrow.toString(), arrow.contains("x"));
        List<String> scope = new ArrayList<String>();
        // (6, 8) is just after "::" in "  geo::area;", where the namespace member should be
        // offered.
        for (CompletionResult result : engine.completeFunction(doc, new Point(6, 8))) {
            scope.add(formatter.formatPlain(result));
        }
        assertTrue(scope.toString(), scope.contains("area"));
    }

    @Test
    public void diagnosticsWithFixReachListenerAndList() throws Exception {
        // The struct lacks its closing ';', which should yield a diagnostic with a fix; "missing"
        // is an undeclared name.
        String program = "struct A { int x; }\nint main() { return missing; }\n";
        ClangFixture.Recorder recorder = ClangFixture.parse(program);

        Diagnostic withFix = null;
        Diagnostic undeclared = null;
        for (Diagnostic diagnostic : recorder.diagnostics) {
            // No break, so when several diagnostics match, the last of each kind wins.
            if (diagnostic.getFixes().length > 0) withFix = diagnostic;
            if (diagnostic.getSpelling().contains("missing")) undeclared = diagnostic;
        }
        assertNotNull(undeclared);
        assertEquals(3, undeclared.getSeverity());
        assertEquals("./main.cpp", undeclared.getLocation().getFile());
        assertEquals(2, undeclared.getLocation().getLine());
        assertEquals(program.indexOf("missing"), undeclared.getLocation().getOffset());
        assertEquals(";", withFix.getFixes()[0].getMessage());
        // The fix starts at the newline after the struct's '}', offset 19 here, so the ';' is
        // inserted right after the brace.
        assertEquals(program.indexOf("\nint"), withFix.getFixes()[0].getStartLocation().getOffset());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Diagnostic> shown = new ArrayList<Diagnostic>();
        for (Diagnostic diagnostic : recorder.diagnostics) shown.add(diagnostic);
        DiagnosticAdapter adapter = new DiagnosticAdapter(activity, shown);
        adapter.setTheme(new DefaultTheme());
        // A final array lets the anonymous listener record the diagnostic and fix index it
        // received.
        final Object[] selected = new Object[2];
        adapter.setListener(new DiagnosticAdapter.FixSelectedListener() {
            @Override
            public void onFixSelected(Diagnostic diagnostic, int index) {
                selected[0] = diagnostic;
                selected[1] = index;
            }
        });
        // The row is looked up by the diagnostic's position in the list the adapter was given.
        View row = adapter.getView(shown.indexOf(withFix), null, new FrameLayout(activity));
        assertEquals("./main.cpp", ((TextView) row.findViewById(R.id.Diagnostic_file)).getText().toString());
        assertEquals(withFix.getSpelling(), ((TextView) row.findViewById(R.id.Diagnostic_message)).getText().toString());
        View fix = row.findViewById(R.id.Diagnostic_fixButton);
        // The button is visible only because this diagnostic has fixes; clicking it must call the
        // listener with fix index 0.
        assertEquals(View.VISIBLE, fix.getVisibility());
        fix.performClick();
        assertEquals(withFix, selected[0]);
        assertEquals(0, selected[1]);
    }

    @Test
    public void outlineShowsContainersWithMembers() throws Exception {
        // An enum with two values, a class with constructor, method and field, and a free function
        // give containers with and without members.
        String program = "enum Color { RED, GREEN };\nclass Shape {\npublic:\n  Shape();\n  int area(int scale) const;\n  int sides;\n};\n"
                + "int main() { return 0; }\n";
        ClangFixture.Recorder recorder = ClangFixture.parse(program);
        StubHeaderEngine engine = recorder.engine;

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InMemoryTreeStateManager<Entity> state = new InMemoryTreeStateManager<Entity>();
        TreeBuilder builder = new TreeBuilder(new pl.polidea.treeview.TreeBuilder<Entity>(state));
        EntityTreeAdapter adapter = new EntityTreeAdapter(activity, state, 32);
        TreeBuildConfiguration configuration = new TreeBuildConfiguration();
        configuration.showTypes = true;
        // AsIs keeps source order, so the row order asserted below follows the program text.
        configuration.sortType = TreeBuildConfiguration.SortType.AsIs;
        configuration.showParameters = true;
        adapter.setConfiguration(configuration);
        adapter.setTheme(new DefaultTheme());
        // The engine is the highlighter used to render entity titles.
        adapter.setHighlighter(engine);
        final List<Entity> clicked = new ArrayList<Entity>();
        adapter.setClickListener(new EntityTreeAdapter.ClickListener() {
            @Override
            public void onNodeClicked(TreeNodeInfo<Entity> nodeInfo) {
                clicked.add(nodeInfo.getId());
            }
        });
        // The list is both the parent of the rows built below and the target of the click.
        TreeViewList list = new TreeViewList(activity, null);
        list.setAdapter(adapter);
        builder.setConfiguration(configuration);
        builder.setEntities(recorder.entities);
        // The builder writes into the state manager the adapter was built on, so rows appear only
        // after rebuild.
        builder.rebuild();

        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tree_item_title)).getText().toString());
        }
        // Eight rows, all expanded: the constructor is shown with a void type, and the method
        // without its const.
        assertEquals("[Color, RED, GREEN, Shape, void Shape(), int area(int scale), int sides, int main()]", rows.toString());
        // Row 3 is the class; its location points at "Shape {", not at the constructor's
        // "Shape();".
        assertEquals(program.indexOf("Shape {"), adapter.getTreeId(3).getLocation().getOffset());

        // Clicking the class row collapses its three members, 8 - 3 = 5 rows, and reports Shape to
        // the click listener.
        list.performItemClick(null, 3, 0);
        assertEquals(5, adapter.getCount());
        assertEquals("Shape", clicked.get(0).getSpelling());
    }

    @Test
    public void showsBlocksAndIndentLevels() throws Exception {
        // Offsets in this program are: "if" at 15, the inner '{' at 22, "return" at 28 and the
        // inner '}' at 40.
        String program = "int main() {\n  if (1) {\n    return 0;\n  }\n}\n";
        ClangFixture.Recorder recorder = ClangFixture.parse(program);
        StubHeaderEngine engine = recorder.engine;

        int inner = program.indexOf("{\n    ");
        // A collapsed selection on the inner brace makes the engine report the block around it to
        // the recorder.
        engine.onSelectionChanged(inner, inner);
        assertEquals(program.indexOf("{\n    "), (int) recorder.blocks.get(0).getStart());
        // The block end is one past its closing brace: 40 + 1 = 41.
        assertEquals(program.indexOf("}\n}") + 1, (int) recorder.blocks.get(0).getEnd());
        // The level counts enclosing blocks: "return" sits in main's block and the if block (2),
        // "if" only in main's (1), and offset 0 in none.
        assertEquals(2, engine.getLevel(program.indexOf("return")));
        assertEquals(1, engine.getLevel(program.indexOf("if")));
        assertEquals(0, engine.getLevel(0));
    }

    @Test
    public void adjacentBlocksKeepTheirLevel() {
        // The two blocks touch at offset 5 and do not nest.
        OpenCloseMap map = new OpenCloseMap(true);
        map.push(new OpenCloseMap.OpenClosableImpl(0, 5));
        map.push(new OpenCloseMap.OpenClosableImpl(5, 9));
        // Offset 6 lies only in the second block, so its level is 1. Offset 9, the second block's
        // end, counts as outside.
        assertEquals(1, map.getLevel(6));
        assertEquals(0, map.getLevel(9));
    }

    @Test
    public void editsAfterAFailedParseAreParsed() throws Exception {
        StubHeaderEngine engine = ClangFixture.engine();
        engine.getState().setInclusionMode(SmartEngine.InclusionMode.NOTHING);
        // clang gives no unit for an unknown language
        engine.getState().setCmdLineArguments(Arrays.asList("-x", "nonsense"));
        ClangFixture.Recorder recorder = new ClangFixture.Recorder(engine);
        SourceFile doc = ClangFixture.open(engine, "main.cpp", "int main() { return 0; }\n");
        // Waits up to 500 polls of 10 ms for the failing parse to end before the arguments are
        // corrected.
        for (int i = 0; i < 500 && engine.isParsing(); i++) Thread.sleep(10);
        engine.getState().setCmdLineArguments(Arrays.asList("-x", "c++"));
        // The edit must start a new parse with "-x c++"; await passes only if results reach the
        // recorder again.
        doc.setProgram("int main() { return 1; }\n", 0);
        recorder.await();
    }

    @Test
    public void parsesWithAllLibrariesAndNoLibraryList() throws Exception {
        StubHeaderEngine engine = ClangFixture.engine();
        // Every library is included here, and the test only needs the parse to finish and deliver
        // results.
        engine.getState().setInclusionMode(SmartEngine.InclusionMode.ALL);
        ClangFixture.Recorder recorder = new ClangFixture.Recorder(engine);
        ClangFixture.open(engine, "main.cpp", "int main() { return 0; }\n");
        recorder.await();
    }

    @Test
    public void stateSurvivesRecreation() throws Exception {
        // "undefined" is undeclared, so the first parse yields at least one diagnostic to compare
        // after restoring.
        String program = "int main() {\n  return undefined;\n}\n";
        ClangFixture.Recorder recorder = ClangFixture.parse(program);
        StubHeaderEngine engine = recorder.engine;
        SourceFile doc = recorder.doc;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // State and document go in one array and one stream, so references they share are restored
        // as one object.
        out.writeObject(new Object[]{engine.getState(), doc});
        out.close();
        Object[] saved = (Object[]) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        // The recorder is attached before any state is set, so it receives what the restored
        // engine reports.
        StubHeaderEngine restored = new StubHeaderEngine();
        ClangFixture.Recorder after = new ClangFixture.Recorder(restored);
        restored.setState((SmartEngine.State) saved[0]);
        // The preamble is updated right after setState, and the engine must count as initialised
        // before relinking data.
        restored.updatePreamble();
        assertTrue(restored.getState().isInit());
        restored.relinkData();
        ClangFixture.hostCrashRecovery();
        SourceFile savedDoc = (SourceFile) saved[1];
        restored.setCurrentFile(savedDoc);
        // The restored document must already have a translation unit without a new parse.
        assertTrue(restored.hasTranslationUnit(savedDoc));
        restored.notifyListeners();
        // notifyListeners resends the restored results, so the count matches the original parse.
        assertEquals(recorder.diagnostics.length, after.diagnostics.length);
        assertEquals(1, restored.getLevel(program.indexOf("return")));

        // Clears the completions released by notifyListeners, so await waits for the parse caused
        // by the edit.
        after.done.drainPermits();
        // The restored document reports edits only once the restored engine is set as its change
        // listener.
        savedDoc.setChangeListener(restored);
        savedDoc.setProgram("int main() {\n  return 0;\n}\n", 0);
        after.await();
        assertEquals(0, after.diagnostics.length);
        // The old program is used for the offset because "return" is at 15 in both versions; only
        // text after it changed.
        assertEquals("KEYWORD", kindAt(after.highlights, program, "return"));
    }
}
