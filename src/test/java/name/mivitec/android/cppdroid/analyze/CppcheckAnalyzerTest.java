/*
 * Feeds CppcheckAnalyzer quoted output lines of the form file|||line|||severity|||id|||message,
 * between start and finish, and checks the Diagnostics it builds.
 */
package name.mivitec.android.cppdroid.analyze;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import name.mivitec.clang.dto.diag.Diagnostic;

public class CppcheckAnalyzerTest {

    @Test
    public void severityNamesMapToNumbersAndNonTemplateLinesAreSkipped() {
        CppcheckAnalyzer analyzer = new CppcheckAnalyzer();
        analyzer.start();
        // The position in this array sets the expected severity number. For example, "error" is at
        // index 2, so its number is 3.
        String[] severities = {"information", "warning", "error", "portability", "performance", "style"};
        for (String severity : severities) {
            // The quotes inside the message are dropped: A "quoted" message becomes A quoted
            // message.
            analyzer.onOutput("\"/p/a.cpp|||7|||" + severity + "|||someId|||A \"quoted\" message\"\n");
        }
        // This line does not follow the template and adds no finding, so the total is 6 + 1 = 7.
        analyzer.onOutput("WARNING: not a finding\n");
        analyzer.onOutput("\"nofile|||x|||information|||missingInclude|||Cannot find all includes\"\n");
        analyzer.finish();

        List<Diagnostic> diagnostics = analyzer.getDiagnostics();
        assertEquals(severities.length + 1, diagnostics.size());
        for (int i = 0; i < severities.length; i++) {
            Diagnostic diagnostic = diagnostics.get(i);
            assertEquals(i + 1, diagnostic.getSeverity());
            assertEquals("/p/a.cpp", diagnostic.getLocation().getFile());
            assertEquals(7, diagnostic.getLocation().getLine());
            assertEquals("someId", diagnostic.getCategoryText());
            assertEquals("A quoted message", diagnostic.getSpelling());
        }
        // a line number that is no number leaves the line unset
        Diagnostic noFile = diagnostics.get(severities.length);
        assertEquals("nofile", noFile.getLocation().getFile());
        assertEquals(0, noFile.getLocation().getLine());
        assertEquals("missingInclude", noFile.getCategoryText());
    }
}
