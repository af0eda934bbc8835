/*
 * Writes small projects into the projects folder, opens them and runs the build actions from the
 * toolbar menus. Each step waits for the status text the activity shows when it is done. The
 * activity's statusText, outputText and analyzeList fields are read by reflection under those
 * exact names, so renaming them breaks these tests. One test first installs a library from the
 * module server and sets it as a project requirement through a simulated settings result.
 */
package name.mivitec.android.cppdroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import name.mivitec.android.cppdroid.FirstInstall;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.core.ProjectSettings;
import name.mivitec.android.cppdroid.feature.Feature;
import name.mivitec.android.cppdroid.module.ModuleAction;
import name.mivitec.android.cppdroid.module.ModuleId;
import name.mivitec.android.cppdroid.module.ModuleJob;
import name.mivitec.android.cppdroid.module.ModuleTask;

/** Actions › Compile, Run, Run with args and Analyze on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenBuildTest extends MainScreen {

    /**
     * Reads the private field by name through reflection.
     */
    private String status() {
        return ReflectionHelpers.<TextView>getField(activity, "statusText").getText().toString();
    }

    /**
     * Waits until the status equals the expected string and no dialog is showing. A different
     * final status makes await fail with the title and the latest toast.
     */
    private void compile(int expectedStatus) throws Exception {
        click(subMenu(R.string.Menu_actions), R.string.Menu_compile);
        await(() -> activity.getString(expectedStatus).equals(status()) && !busy());
    }

    @Test
    public void compileShowsTheErrorsThenBuildsAndRunStartsTheProgramInTheTerminal() throws Exception {
        open("calc", "int main() { return x; }\n");
        // x is undeclared, so the compile fails and the output pane carries the error message.
        compile(R.string.Compile_failed);
        String output = ReflectionHelpers.<TextView>getField(activity, "outputText").getText().toString();
        assertTrue(output, output.contains("'x' was not declared"));
        click(subMenu(R.string.Menu_actions), R.string.Menu_run);
        // Running after a failed compile only shows a toast; it starts no terminal.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.Terminal_checkRun)));

        // Selecting all first makes the typed text replace the whole file.
        editor().selectAll();
        type("int main() { return 0; }\n");
        click(subMenu(R.string.Menu_actions), R.string.Menu_compile);
        // Compiling the edited project raises an alert, and its positive button lets the compile
        // go on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> activity.getString(R.string.Compile_finished).equals(status()) && !busy());

        Intent run = click(subMenu(R.string.Menu_actions), R.string.Menu_run);
        assertEquals(TerminalActivity.class.getName(), run.getComponent().getClassName());
        // A plain run sends CLASSNAME and no ARGS. Run with args sends what was typed into the
        // text dialog.
        assertNotNull(run.getStringExtra("CLASSNAME"));
        assertNull(run.getStringExtra("ARGS"));
        click(subMenu(R.string.Menu_actions), R.string.Terminal_runWithArgs);
        answer("one two");
        assertEquals("one two", shadowOf(activity).getNextStartedActivity().getStringExtra("ARGS"));
    }

    @Test
    public void aRequiredLibraryFromTheServerReachesTheCompile() throws Exception {
        ModuleId minimath = new ModuleId("minimath", "1.0", 2);
        ModuleJob job = new ModuleJob();
        // A one-task job installs minimath at intVersion 2 from the server.
        job.setTasks(Collections.singletonList(new ModuleTask(minimath, ModuleAction.INSTALL)));
        // The reset clears earlier toasts, so await's failure message shows only this test's
        // toast.
        ShadowToast.reset();
        FirstInstall.install(activity, job);
        // The program includes minimath.h and calls mm_gcd, so it compiles only if the required
        // library reaches the compiler.
        open("gcd", "#include <minimath.h>\n#include <stdio.h>\nint main() { printf(\"%ld\\n\", mm_gcd(84, 36)); return 0; }\n");

        Intent launch = click(subMenu(R.string.Menu_settings), R.string.Menu_project_settings);
        ProjectSettings settings = new ProjectSettings();
        settings.setRequirements(Collections.singletonList(minimath));
        // The settings screen's result is simulated with minimath as the project's sole
        // requirement.
        shadowOf(activity).receiveResult(launch, Activity.RESULT_OK, new Intent().putExtra("SETTINGS", settings));
        compile(R.string.Compile_finished);
    }

    @Test
    public void analyzeListsCppcheckFindingsAndOffersThePurchaseAfterTwoFreeRuns() throws Exception {
        // The write to a[2] runs past the two-element array, which gives the analyzer a finding to
        // report.
        open("scan", "int main() {\n    int a[2];\n    a[2] = 0;\n    return 0;\n}\n");
        ListView results = ReflectionHelpers.getField(activity, "analyzeList");
        // The first two runs are free, and each must list at least one finding.
        for (int run = 1; run <= 2; run++) {
            click(subMenu(R.string.Menu_actions), R.string.Menu_analyze);
            await(() -> results.getAdapter().getCount() > 0 && !busy());
            assertTrue(String.valueOf(results.getAdapter().getItem(0)), results.getAdapter().getCount() > 0);
            ((android.widget.BaseAdapter) results.getAdapter()).notifyDataSetChanged();
        }
        // The third run toasts the purchase text and opens the static-analysis purchase dialog.
        click(subMenu(R.string.Menu_actions), R.string.Menu_analyze);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.purchase_static_analysis)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(Feature.STATIC_ANALYSIS.getProductId(),
                ((TextView) dialog.findViewById(R.id.AdvancedFeatures_title)).getText().toString());
    }
}
