/*
 * Robolectric tests that build a small C program with the host's gcc and run it through
 * TerminalActivity, then drive it by its screen text. startTerminal writes and compiles the
 * program into a build folder. It gets the launching Intent from TerminalActivity.start and sets
 * up the activity from that Intent. awaitScreen and awaitExit poll the emulator view and the
 * action bar subtitle through ModuleServer.await. Given any arguments, the program echoes them and
 * TMPDIR; otherwise it prints its pid and waits for one word, so each test picks a path by the
 * args it passes.
 */
package name.mivitec.android.cppdroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import name.mivitec.android.cppdroid.ModuleServer;
import name.mivitec.android.cppdroid.R;

@RunWith(RobolectricTestRunner.class)
public class TerminalActivityTest {

    /**
     * With arguments it prints each one as "arg X", then "tmp" and TMPDIR, and returns. Without
     * arguments it prints "pid N name?" and flushes, so the prompt reaches the screen before scanf
     * blocks. It then reads at most 63 chars into the 64-byte buffer and prints a greeting.
     */
    private static final String PROGRAM = "#include <stdio.h>\n#include <stdlib.h>\n#include <unistd.h>\n"
            + "int main(int argc, char **argv) {\n"
            + "  for (int i = 1; i < argc; i++) printf(\"arg %s\\n\", argv[i]);\n"
            + "  if (argc > 1) { printf(\"tmp %s\\n\", getenv(\"TMPDIR\")); return 0; }\n"
            + "  char name[64];\n"
            + "  printf(\"pid %d name?\\n\", getpid()); fflush(stdout);\n"
            + "  if (scanf(\"%63s\", name) == 1) printf(\"hello %s!\\n\", name);\n"
            + "  return 0;\n}\n";

    /**
     * A fresh folder for each test holds the source, the build folder and the tmp folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<TerminalActivity> startTerminal(String args) throws Exception {
        File buildDir = folder.newFolder("build");
        File source = new File(folder.getRoot(), "prog.c");
        Files.write(source.toPath(), PROGRAM.getBytes());
        // inheritIO sends gcc's messages to the test output; a nonzero exit fails the test before
        // any activity starts, and gcc must be on the host's PATH.
        Process gcc = new ProcessBuilder("gcc", source.getPath(), "-o", new File(buildDir, "prog.elf").getPath())
                .inheritIO().start();
        assertEquals(0, gcc.waitFor());

        // A plain activity stands in as the caller; the shadow hands back the Intent that start
        // fired, so the terminal gets exactly the extras that start puts in.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        TerminalActivity.start(caller, buildDir, folder.newFolder("tmp"), "prog", args);
        Intent intent = shadowOf(caller).getNextStartedActivity();
        return Robolectric.buildActivity(TerminalActivity.class, intent).setup();
    }

    private void awaitScreen(TerminalActivity activity, String expected) throws Exception {
        TextView screen = activity.findViewById(R.id.TerminalActivity_emulator);
        // Passes only once the emulator's whole text contains the expected piece, so output that
        // arrives in several chunks still matches.
        ModuleServer.await(() -> screen.getText().toString().contains(expected));
    }

    private void awaitExit(TerminalActivity activity) throws Exception {
        // The program's exit shows as the subtitle switching to Terminal_stopped; the toast is
        // checked only after that.
        String stopped = activity.getString(R.string.Terminal_stopped);
        ModuleServer.await(() -> stopped.equals(activity.getSupportActionBar().getSubtitle()));
        assertEquals(activity.getString(R.string.Terminal_stopped_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void programReadsTypedLineAnswersAndExits() throws Exception {
        TerminalActivity activity = startTerminal(null).get();
        // Right after setup, before any output has arrived, the subtitle already reads
        // Terminal_running.
        assertEquals(activity.getString(R.string.Terminal_running), activity.getSupportActionBar().getSubtitle());
        awaitScreen(activity, "name?");

        TextView screen = activity.findViewById(R.id.TerminalActivity_emulator);
        // Text goes in through the view's input connection, as a soft keyboard would send it; the
        // Enter key then ends the line, so scanf reads "Ada".
        screen.onCreateInputConnection(new android.view.inputmethod.EditorInfo()).commitText("Ada", 1);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        awaitScreen(activity, "hello Ada!");
        awaitExit(activity);
    }

    @Test
    public void programGetsArgumentsAndTempFolder() throws Exception {
        TerminalActivity activity = startTerminal("one two").get();
        // The expected text also fixes the order: both arguments first, then TMPDIR, which equals
        // the tmp folder passed to start.
        awaitScreen(activity, "arg one\narg two\ntmp " + new File(folder.getRoot(), "tmp").getPath());
        awaitExit(activity);
    }

    @Test
    public void leavingWhileTheProgramRunsAsksFirstThenHangsItUp() throws Exception {
        ActivityController<TerminalActivity> controller = startTerminal(null);
        TerminalActivity activity = controller.get();
        awaitScreen(activity, "name?");
        TextView screen = activity.findViewById(R.id.TerminalActivity_emulator);
        // Takes N from the "pid N name?" line, with (?s) letting .* span newlines; /proc/N exists
        // only while that process lives.
        File process = new File("/proc/" + screen.getText().toString().replaceAll("(?s).*pid (\\d+) .*", "$1"));

        // Back while the program runs must open a confirm dialog instead of finishing, and the
        // process must still be alive at that point.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.Terminal_confirm_exit), shadowOf(dialog).getMessage().toString());
        assertTrue(process.exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ModuleServer.await(activity::isFinishing);

        // Destroying the activity hangs up the program, so its /proc entry disappears.
        controller.destroy();
        ModuleServer.await(() -> !process.exists());
    }
}
