/*
 * Receives analyzer output lines between start and finish, then supplies diagnostics.
 */
package name.mivitec.android.cppdroid.analyze;

public interface AnalyzeEngine extends DiagnosticSource {

    void onOutput(String line);

    String getOutput();

    void start();

    void finish();
}
