/*
 * Runs libclang through clang_wrapper over in-memory unsaved files and checks the wrappers that
 * adapt its results for the editor. parse loads the module and creates one shared Index on first
 * use, switching crash recovery off right after. Chained Tokenizable wrappers move tokens back
 * past a preamble and turn UTF-8 byte offsets into char offsets. Diagnostics and entities are
 * filtered by file name, with ParentChildIndexable on top for the outline. Each test disposes its
 * translation unit.
 */
package name.mivitec.clang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.util.ArrayList;
import java.util.List;

import name.mivitec.clang.dto.Index;
import name.mivitec.clang.dto.Token;
import name.mivitec.clang.dto.TranslationUnit;
import name.mivitec.clang.dto.UnsavedFile;
import name.mivitec.clang.dto.diag.Diagnostic;
import name.mivitec.clang.dto.index.Entity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The wrappers between libclang's results and the editor: locations moved past the preamble and
 * from UTF-8 bytes to chars, and results of other files filtered out.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationFilterTest {

    private static UnsavedFile file(String name, String source) {
        UnsavedFile file = new UnsavedFile();
        file.setFilename(name);
        file.setSource(source);
        return file;
    }

    /**
     * Static, so one Index serves every test in the class; loadLibraries still runs on each parse.
     */
    private static Index index;

    private static TranslationUnit parse(UnsavedFile... files) throws Exception {
        clang_wrapper.loadLibraries(ClangFixture.moduleFolder(), false);
        if (index == null) {
            index = clang_wrapper.createIndex(false);
            ClangFixture.hostCrashRecovery();
        }
        // The first file's name is the one parsed; every file goes in as unsaved, so the include
        // resolves from memory. The flags are the ones SmartEngine uses.
        return clang_wrapper.parseTranslationUnit(index, files[0].getFilename(), new String[]{"-x", "c++"}, files, SmartEngine.getParseFlags());
    }

    @Test
    public void tokensMovePastPreambleAndToCharOffsets() throws Exception {
        String preamble = "int pre;\n";
        String program = "// \u00e9\u00fc\u20ac\nint x = 1;\n";
        TranslationUnit tu = parse(file("./utf.cpp", preamble + program));

        // Shifts by -1 line and -9 chars, the length of "int pre;\n", so positions in preamble
        // plus program become positions in program alone.
        CorrectLocationTokenizable shifted = new CorrectLocationTokenizable(-1, -preamble.length());
        shifted.setTokenizable(new clang_wrapper());
        // The UTF wrapper sits on top of the shifted one and uses the program text to map byte
        // offsets to char offsets.
        CorrectLocationUtfTokenizable chars = new CorrectLocationUtfTokenizable();
        chars.setTokenizable(shifted);
        chars.setSource(program);
        Token[] tokens = chars.tokenize(tu, "./utf.cpp");

        // The six tokens are the comment, int, x, =, 1 and ;. The comment's three non-ASCII chars
        // take 7 UTF-8 bytes but 3 chars, so it ends at char 6, not byte 10.
        assertEquals(6, tokens.length);
        assertEquals(0, tokens[0].getLocation().getOffset());
        assertEquals(program.indexOf('\n'), tokens[0].getLocation().getEnd());
        assertEquals("x", tokens[2].getSpelling());
        assertEquals(program.indexOf('x'), tokens[2].getLocation().getOffset());
        assertEquals(2, tokens[2].getLocation().getLine());
        clang_wrapper.dispose(tu);
    }

    @Test
    public void charsPastASurrogatePairMapToTheirIndex() throws Exception {
        // One code point stored as two Java chars and four UTF-8 bytes; x must land on its char
        // index.
        String program = "// \ud83d\ude00\nint x = 1;\n";
        TranslationUnit tu = parse(file("./pair.cpp", program));
        CorrectLocationUtfTokenizable chars = new CorrectLocationUtfTokenizable();
        chars.setTokenizable(new clang_wrapper());
        chars.setSource(program);
        Token[] tokens = chars.tokenize(tu, "./pair.cpp");
        assertEquals("x", tokens[2].getSpelling());
        assertEquals(program.indexOf('x'), tokens[2].getLocation().getOffset());
        clang_wrapper.dispose(tu);
    }

    @Test
    public void outlineKeepsNestedTypesAndMatchesContainersByFile() throws Exception {
        String program = "#include \"other.h\"\nstruct B { int g(); };\nint A::f() { return 0; }\n"
                + "namespace n { struct In { int i; }; }\n";
        // A of the header sits at the offset of B in the main file
        String header = program.substring(0, program.indexOf("struct B")).replaceAll(".", " ") + "struct A { int f(); };\n";
        // Because A in the header starts at B's offset in the main file, matching containers by
        // offset alone would confuse them.
        TranslationUnit tu = parse(file("./main.cpp", program), file("./other.h", header));
        FilenameFilterIndexable entities = new FilenameFilterIndexable(new clang_wrapper());
        entities.setFilename("./main.cpp");
        List<String> names = new ArrayList<String>();
        for (Entity entity : new ParentChildIndexable(entities).indexTranslationUnit(index, tu, 0, "./main.cpp")) {
            names.add(entity.getSpelling());
        }
        // f is kept although its container A lies in other.h, so A is left out; In stays after its
        // namespace n.
        assertEquals("[B, f, n, In]", names.toString());
        clang_wrapper.dispose(tu);
    }

    @Test
    public void filtersKeepTheNamedFileOnly() throws Exception {
        TranslationUnit tu = parse(file("./main.cpp", "#include \"other.h\"\nint shown = missing;\n"),
                file("./other.h", "struct Hidden { int h; };\nint hidden = unknown;\n"));

        FilenameFilterDiagnosticable diagnostics = new FilenameFilterDiagnosticable(new clang_wrapper());
        // Without a file name both errors come back, one from each file; after setFilename only
        // main.cpp's "missing" is left.
        assertEquals(2, diagnostics.getDiagnostics(tu).length);
        diagnostics.setFilename("./main.cpp");
        Diagnostic[] own = diagnostics.getDiagnostics(tu);
        assertEquals(1, own.length);
        assertTrue(own[0].getSpelling(), own[0].getSpelling().contains("missing"));

        FilenameFilterIndexable entities = new FilenameFilterIndexable(new clang_wrapper());
        entities.setFilename("./main.cpp");
        List<String> names = new ArrayList<String>();
        for (Entity entity : entities.indexTranslationUnit(index, tu, 0, "./main.cpp")) {
            names.add(entity.getSpelling());
        }
        // The header's Hidden and hidden are dropped, leaving only main.cpp's shown.
        assertEquals("[shown]", names.toString());
        clang_wrapper.dispose(tu);
    }
}
