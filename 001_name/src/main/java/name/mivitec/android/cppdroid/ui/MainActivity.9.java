package name.mivitec.android.cppdroid.ui;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.viewpagerindicator.TitlePageIndicator;
import java.io.Serializable;
import java.util.IdentityHashMap;
import java.util.Map;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.compile.CompileServiceConnection;
import name.mivitec.android.cppdroid.core.IProject;
import name.mivitec.android.cppdroid.core.ProjectSettingsStore;
import name.mivitec.android.cppdroid.core.SourceProject;
import name.mivitec.android.cppdroid.core.TutorialProject;
import name.mivitec.android.cppdroid.engine.CoreEngine;
import name.mivitec.android.cppdroid.helper.RecentHelper;
import name.mivitec.android.ui.adapter.ProjectTreeAdapter;
import name.mivitec.android.ui.adapter.TutorialTreeAdapter;
import name.mivitec.android.ui.dialog.TypeTextDialogListener;
import name.mivitec.android.ui.editor.CodeEditText;
import name.mivitec.android.ui.editor.Rule;
import name.mivitec.clang.Document;
import name.mivitec.fs.ChildPathId;
import name.mivitec.fs.FileContent;
import name.mivitec.fs.FileSystem;
import name.mivitec.fs.FileSystemException;
import name.mivitec.fs.IFileSystemFactory;
import name.mivitec.fs.IFileSystemThreadFactory;
import name.mivitec.fs.IPathId;
import name.mivitec.fs.JavaFileSystemThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pl.polidea.treeview.TreeViewList;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,RecentHelper.HistoryListener,TypeTextDialogListener{
    private enum TopSection {NAVIGATOR_SECTION, TUTORIAL_NAVIGATOR_SECTION, TUTORIAL_SECTION, EDITOR_SECTION}

    private static Logger log = LoggerFactory.getLogger("CppDroid");

    private ImageView iconView;
    private RecentHelper recentHelper;
    private ViewAnchor popupAnchor;
    private IProject project;
    private View navigatorView;
    private View editorView;
    private ProjectTreeAdapter projectTreeAdapter;
    private TutorialTreeAdapter tutorialTreeAdapter;
    private TitlePageIndicator pageIndicator;
    private WebView webView;
    private int completionStartPosition;
    private ViewGroup contentLayout;
    private CodeEditText editor;
    private TreeViewList navigatorTree;
    private TreeViewList tutorialTree;
    private CoreEngine engine = new CoreEngine();
    private boolean started = false;
    String[] monthNames = new String[]{
            "jan", "feb", "mar", "apr", "may", "jun",
            "jul", "aug", "sep", "oct", "nov", "dec",
    };
    private IFileSystemThreadFactory threadFactory = new JavaFileSystemThreadFactory();
    private CompileServiceConnection compileConnection = new CompileServiceConnection(compileCallback);

    /**
     * True when the folder has no entry with that name. File system errors are passed on to the
     * caller.
     */
    public boolean isNameAvailable(IPathId folderPath, String fileName, FileSystem fs) throws FileSystemException {
        return !fs.exists(new ChildPathId(folderPath, fileName));
    }

    @Override
    public boolean onSubmitted(int type, String text) {
        // Null or empty input is refused for every type, so no dialog is shown and no thread is
        // started.
        if (text==null || text.length()==0) {
            return false;
        }

        // new and renamed files without an extension become headers
        boolean contains =  text.indexOf(".")>=0;
        // Types 1 and 2 name files, so a name with no dot gets ".h": "util" becomes "util.h",
        // while "main.cpp" and ".hidden" stay as typed.
        if ((type==1||type==2) && !contains) {
            text = text + ".h";
        }

        // Types are 0 find, 1 new file, 2 rename current file and 3 terminal; any other type
        // reports false.
        switch (type) {
            // find
            case 0: {
                editor.searchText(text);
                return true;
            }

            // new file
            case 1: {
                showProgressDialog();
                final String fileName = text;
                threadFactory.buildThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // When the name is taken nothing is created and no message is shown.
                            // The dialog is still dismissed on both paths, because it was opened
                            // on the UI thread and must be closed there.
                            if (isNameAvailable(project.getFolderPath(), fileName, project.getFileSystem())) {
                                createFile(fileName);
                            }

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    dismissProgressDialog();
                                }
                            });
                        } catch (FileSystemException e) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    dismissProgressDialog();
                                }
                            });
                            e.printStackTrace();
                        }
                    }
                }).start();
                return true;
            }

            // rename current file
            case 2: {
                showProgressDialog();
                final String fileName = text;
                threadFactory.buildThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // When the name is taken the file keeps its old name. Only the dialog
                            // is dismissed.
                            if (isNameAvailable(project.getFolderPath(), fileName, project.getFileSystem())) {
                                renameCurrentFile(fileName);
                            }

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    dismissProgressDialog();
                                }
                            });
                        } catch (FileSystemException e) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    dismissProgressDialog();
                                    Toast.makeText(MainActivity.this, R.string.fileSystemErr, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }).start();

                return true;
            }

            // terminal
            case 3: {
                startTerminal(text);
                return true;
            }

            default: {
                return false;
            }
        }
    }

    /**
     * Runs on the worker thread, so blocking here does not stall the UI.
     */
    private void renameCurrentFile(String newFileName) {

        try {
            // Polls every 10 ms until parsing stops, so the cache is not taken while the engine is
            // still using it.
            while (engine.isParsing()) {
                SystemClock.sleep(10);
            }

            // The cache is taken before the rename and put back afterwards, so the renamed
            // document keeps its completion data.
            Object post = engine.takeCache(project.getCurrentSourceFile());
            project.getCurrentSourceFile().renameTo(newFileName, project.getCurrentSourceFile().getExtension());
            engine.putCache(project.getCurrentSourceFile(), post);
        } catch (Exception e) {
            log.error("Failed to rename file", e);
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(MainActivity.this, R.string.fileSystemErr, Toast.LENGTH_LONG).show();
                }
            });
            log.error("failed to rename file", e);
            // On failure the tab bar keeps the old name, since updateTabBar is skipped.
            return;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                updateTabBar();
            }
        });
    }

    /**
     * File system work runs on the caller's worker thread; everything that touches views is posted
     * to the UI thread.
     */
    private void createFile(String newFileName) {
        try {
            project.getFileSystem().createFile(project.getFolderPath(), newFileName);
            project.insertCode(newFileName, false);
        } catch (FileSystemException e) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(MainActivity.this, R.string.fileSystemErr, Toast.LENGTH_LONG).show();
                }
            });
            log.error("failed to create file", e);
            return;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                attachChangeListeners();
                // Makes the last source file current and parses it before the tab bar redraws.
                project.setCurrentIndex(project.getSourceFiles().size() - 1);
                engine.parse(project.getCurrentSourceFile());
                updateTabBar();
            }
        });
    }

    /**
     * The project folder is created beside rootFolderPath, under its parent, and named after the
     * title without its extension.
     */
    private void saveProjectAs(final ChildPathId rootFolderPath, final String title, final IFileSystemFactory fileSystemFactory) {
        try {
            // Copies the editor text and cursor into the current file and marks it modified, so
            // unsaved edits are part of the copy.
            project.getCurrentSourceFile().setProgram(
                    editor.getText().toString(), editor.getSelectionStart());
            project.getCurrentSourceFile().setModified(true);

            // engine state of every source file, restored after saving
            final Map<Document, Object> autocompleteCache = new IdentityHashMap<Document, Object>();
            for (Document doc : project.getSourceFiles()) {
                autocompleteCache.put(doc, engine.takeCache(doc));
            }

            showProgressDialog();
            threadFactory.buildThread(new Runnable() {
                @Override
                public void run() {
                    FileSystem fs = fileSystemFactory.build();

                    FileContent projectFolder;
                    // project folder
                    try {
                        IPathId projectFolderParentPath = rootFolderPath.getParent();
                        String projectFolderTitle = SourceProject.stripExtension(title);
                        projectFolder = fs.createFolder(projectFolderParentPath, projectFolderTitle);
                        project.saveAs(projectFolder.getFolder().getPathId(), title, fileSystemFactory);
                        // Settings are written only when the project has them.
                        if (project.getSettings() != null) {
                            saveSettings();
                        }
                    } catch (FileSystemException e) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                dismissProgressDialog();
                                log.error("Failed to save sketch", e);
                                Toast.makeText(MainActivity.this,
                                        R.string.save_project_failed, Toast.LENGTH_LONG).show();
                            }
                        });
                        return;
                    }


                    for (Map.Entry<Document, Object> entry : autocompleteCache.entrySet()) {
                        engine.putCache(entry.getKey(), entry.getValue());
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            dismissProgressDialog();
                            updateTitle();
                            updateTabTitles();

                            // Tutorial projects are never added to the recent list.
                            if (!(project instanceof TutorialProject)) {
                                // add to recent
                                recentHelper.addRecent(project.getFolderPath().getAbsolutePath(), title, fileSystemFactory);
                                // update recent
                                recentHelper.updateRecent();
                            }
                        }
                    });
                }

            }).start();

        } catch (Exception e) {
            log.error("Failed to save project", e);
            Toast.makeText(this, R.string.save_project_failed, Toast.LENGTH_LONG).show();
            return;
        }

        // Runs right after the worker starts, before the save ends. The worker refreshes the title
        // and tabs again once it finishes.
        updateTitle();
        updateTabTitles();
    }

    private void saveSettings() throws FileSystemException {
        new ProjectSettingsStore().save(project.getSettings(),
                project.getFileSystemFactory(),
                project.getFolderPath(),
                project.getTitle());
    }

    @Override
    public void onCancelled(int type) {

    }

    /**
     * Matches every input. It refreshes an open completion popup first, then schedules a reparse
     * through the reset listener and returns its result.
     */
    private class EditorChangeListener extends Rule {
        private EditorResetListener delegate = new EditorResetListener();

        @Override
        public boolean matches(int op, Editable s, int position) {
            return true;
        }

        @Override
        public boolean onInput(int op, Editable s, int position) {
            // update completion
            if (hasCompletionPopup()) {
                onTextInserted(s, position);
            }
            return delegate.onInput(op, s, position);
        }
    }

    /**
     * Any edit schedules a new parse, so completion data follows the text.
     */
    private class EditorResetListener extends Rule{
        @Override
        public boolean matches(int op, Editable s, int position) {
            return true;
        }

        @Override
        public boolean onInput(int op, Editable s, int position) {
            engine.scheduleParse(null);
            return true;
        }
    }




    public enum CodeCompleteDirection {
        ABOVE,
        BELOW,
        AUTO;

    /**
     * The value is an ordinal given as text: "0" gives ABOVE, "1" BELOW and "2" AUTO. Other
     * numbers give null, and non-numeric text throws NumberFormatException. Reordering the
     * constants changes what existing values mean.
     */
    public static CodeCompleteDirection findByValue(String value) {
        int intValue = Integer.parseInt(value);
        for (CodeCompleteDirection direction: CodeCompleteDirection.values()) {
            if (direction.ordinal() == intValue){
                return direction;
            }
        }
        return null;
    }
}

    /**
     * Lets one object be passed where both Serializable and Runnable are required.
     */
    public abstract static class SerializableRunnable implements Serializable, Runnable {
    }

    /**
     * Pairs a view with a point.
     */
    private class ViewAnchor {
        View view;
        Point point;

        public ViewAnchor(View view, Point point) {
            this.view = view;
            this.point = point;
        }
    }

}
