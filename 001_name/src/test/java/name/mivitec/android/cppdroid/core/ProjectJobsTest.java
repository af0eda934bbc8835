package name.mivitec.android.cppdroid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lamerman.FileDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import name.mivitec.android.cppdroid.R;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.JavaFileSystemFactory;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // until App compiles
public class ProjectJobsTest {

    private File newDir(String name) {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        dir.mkdirs();
        return dir;
    }

    /** Starts the file dialog as the main screen does (open: mode 1, save: mode 0). */
    private Activity startFileDialog(File start, int mode) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDialogActivity.class);
        intent.putExtra("START_PATH", new AbsolutePathId(start.getAbsolutePath()));
        intent.putExtra("SELECTION_MODE", mode);
        intent.putExtra("TITLE", "Open");
        intent.putExtra("CAN_SELECT_DIR", false);
        intent.putExtra("FORMAT_FILTER", new String[]{"c", "cpp"});
        intent.putExtra("FILE_SYSTEM_FACTORY", new JavaFileSystemFactory());
        Activity dialog = Robolectric.buildActivity(FileDialogActivity.class, intent).setup().get();
        awaitFolder(dialog, start);
        return dialog;
    }

    private void awaitFolder(Activity dialog, File folder) throws Exception {
        TextView path = (TextView) dialog.findViewById(R.id.FileDialog_path);
        for (int i = 0; i < 500 && !folder.getAbsolutePath().equals(path.getText().toString()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(folder.getAbsolutePath(), path.getText().toString());
    }

    private String listed(Activity dialog) {
        ListView list = (ListView) dialog.findViewById(R.id.FileDialog_list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((TextView) list.getAdapter().getView(i, null, list)).getText()).append(' ');
        }
        return names.toString().trim();
    }

    private void click(Activity dialog, int position) {
        ListView list = (ListView) dialog.findViewById(R.id.FileDialog_list);
        list.performItemClick(null, position, 0);
    }

    @Test
    public void openDialogListsSourcesAndReturnsPickedFile() throws Exception {
        File root = newDir("open");
        File project = newDir("open/hello");
        new File(project, "hello.cpp").createNewFile();
        new File(project, "notes.txt").createNewFile();

        Activity dialog = startFileDialog(root, 1);
        assertEquals(".. hello", listed(dialog));
        click(dialog, 1);
        awaitFolder(dialog, project);
        assertEquals(".. hello.cpp", listed(dialog));
        click(dialog, 1);

        Intent result = shadowOf(dialog).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(new AbsolutePathId(project.getAbsolutePath()), result.getSerializableExtra("RESULT_FOLDER"));
        assertEquals("hello.cpp", result.getStringExtra("RESULT_NAME"));
        assertTrue(result.getSerializableExtra("FILE_SYSTEM_FACTORY") instanceof JavaFileSystemFactory);
    }

    @Test
    public void saveDialogRefusesEmptyNameAndReturnsTypedOne() throws Exception {
        File root = newDir("save");
        Activity dialog = startFileDialog(root, 0);
        EditText name = (EditText) dialog.findViewById(R.id.FileDialog_name);
        name.setText("  ");
        dialog.findViewById(R.id.FileDialog_select).performClick();
        assertFalse(dialog.isFinishing());

        name.setText("copy");
        dialog.findViewById(R.id.FileDialog_select).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals("copy", shadowOf(dialog).getResultIntent().getStringExtra("RESULT_NAME"));
        assertEquals(new AbsolutePathId(root.getAbsolutePath()), shadowOf(dialog).getResultIntent().getSerializableExtra("RESULT_FOLDER"));
    }
}
