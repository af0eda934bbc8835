/*
 * Collects the text lines of a cppcheck run and turns them into Diagnostic objects. getOutput
 * supplies the --template argument that puts each finding on one line as five fields joined by
 * "|||". start resets the buffers, onOutput appends raw lines, and finish parses them all at once.
 * start must come before onOutput, because the line list is only created there.
 */
package name.mivitec.android.cppdroid.analyze;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import name.mivitec.android.cppdroid.helper.StringUtils;
import name.mivitec.clang.dto.SourceLocation;
import name.mivitec.clang.dto.diag.Diagnostic;

public class CppcheckAnalyzer implements AnalyzeEngine {

    private StringUtils splitter = new StringUtils();
    private List<String> lines;
    private List<Diagnostic> diagnostics;
    /**
     * Maps the {severity} text from the template to a numeric code; a name not listed here makes
     * get return null.
     */
    private Map<String, Integer> severityByName = new HashMap<>();

    public CppcheckAnalyzer() {
        severityByName.put("information", 1);
        severityByName.put("warning", 2);
        severityByName.put("error", 3);
        severityByName.put("portability", 4);
        severityByName.put("performance", 5);
        severityByName.put("style", 6);
    }

    // output template: fields separated by "|||"
    @Override
    public String getOutput() {
        return "--template=\"{file}|||{line}|||{severity}|||{id}|||{message}\"";
    }

    @Override
    public void start() {
        // Fresh lists on every start keep one run's lines and diagnostics separate from the next
        // run's.
        lines = new ArrayList<>();
        diagnostics = new ArrayList<>();
    }

    @Override
    public void finish() {
        // разбираем данные
        parseDiagnostics();
    }

    @Override
    public List<Diagnostic> getDiagnostics() {
        return diagnostics;
    }

    private void parseDiagnostics() {
        for (String line : lines) {
            if (line.startsWith("WARNING:")) continue;

            Diagnostic diag = new Diagnostic();
            SourceLocation loc = new SourceLocation();
            diag.setLocation(loc);
            // Removes every double quote and newline, including any inside the message text.
            String cleanLine = line.replace("\"", "").replace("\n","");
            List<String> splitted = splitter.splitString(cleanLine, "|||");
            loc.setFile(splitted.get(0));
            try {
                loc.setLine(Integer.parseInt(splitted.get(1)));
            } catch (Throwable ex) {
                // line number stays unset
            }
            diag.setSeverity(severityByName.get(splitted.get(2)));
            diag.setCategoryText(splitted.get(3));
            // Index 4 is read on every line, so a split with fewer than five parts throws
            // IndexOutOfBoundsException and ends the parse.
            diag.setSpelling(splitted.get(4));

            diagnostics.add(diag);
        }
    }

    @Override
    public void onOutput(String line) {
        lines.add(line);
    }
}
