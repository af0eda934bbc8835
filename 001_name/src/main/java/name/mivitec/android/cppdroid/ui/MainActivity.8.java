package name.mivitec.android.cppdroid.ui;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lamerman.FileDialogActivity;
import com.lamerman.IProgressDialogFactory;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.io.Serializable;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Map;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.analyze.AnalyzeOptions;
import name.mivitec.android.cppdroid.analyze.AnalyzeService;
import name.mivitec.android.cppdroid.analyze.AnalyzeServiceConnection;
import name.mivitec.android.cppdroid.analyze.CppcheckAnalyzer;
import name.mivitec.android.cppdroid.analyze.CppcheckRunner;
import name.mivitec.android.cppdroid.core.IProject;
import name.mivitec.android.cppdroid.core.SourceFile;
import name.mivitec.android.cppdroid.core.SourceProject;
import name.mivitec.android.cppdroid.core.TutorialLesson;
import name.mivitec.android.cppdroid.core.TutorialProject;
import name.mivitec.android.cppdroid.core.TutorialSection;
import name.mivitec.android.cppdroid.engine.StubHeaderEngine;
import name.mivitec.android.cppdroid.feature.Feature;
import name.mivitec.android.cppdroid.feature.FeatureLaunchCounter;
import name.mivitec.android.cppdroid.helper.ProcessorCounter;
import name.mivitec.android.cppdroid.helper.RecentHelper;
import name.mivitec.android.cppdroid.module.ModuleCatalog;
import name.mivitec.android.cppdroid.module.Repository;
import name.mivitec.android.helper.MailHelper;
import name.mivitec.android.ui.adapter.TabPagerAdapter;
import name.mivitec.android.ui.dialog.TypeTextDialogFragment;
import name.mivitec.android.ui.dialog.TypeTextDialogListener;
import name.mivitec.android.ui.editor.CodeEditText;
import name.mivitec.android.ui.editor.EditorInputListener;
import name.mivitec.android.ui.tree.TreeBuilder;
import name.mivitec.clang.Document;
import name.mivitec.clang.helper.ClangHelper;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.FileSystem;
import name.mivitec.fs.FileSystemException;
import name.mivitec.fs.IFileSystemFactory;
import name.mivitec.fs.IFileSystemThreadFactory;
import name.mivitec.fs.IPathId;
import name.mivitec.fs.JavaFileSystemFactory;
import name.mivitec.fs.JavaFileSystemThreadFactory;
import name.mivitec.fs.LocalFileSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pl.polidea.treeview.TreeViewList;

public class MainActivity extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        RecentHelper.HistoryListener,
        TypeTextDialogListener {

    private static NumberFormat numberFormat;
    private static int formatDigits;
    private static boolean dialogShowing;
    private static Map<Class, Integer> classIconIds;

    private static Logger log = LoggerFactory.getLogger("CppDroid");
    private static int navigationCounter;

    private static final int REQUEST_CREATE_PROJECT;
    private static final int REQUEST_SAVE_FILE;
    private static final int REQUEST_DROPBOX_AUTH;
    private static final int REQUEST_ADDONS;
    private static final int REQUEST_IMPORT;
    private static final int REQUEST_ABOUT;

    private static final String[] fileFormatFilter;

    private static FeatureLaunchCounter dropboxFeature;
    private static FeatureLaunchCounter googleDriveFeature;

    private RecentHelper recentHelper;
    private ViewPosition popupPosition;
    private CodeCompleteDirection completeDirection;
    private IProject project;
    private boolean projectOpened;
    private View mainPanel;
    private View sidePanel;
    private TabPagerAdapter tabAdapter;
    private Dialog activeDialog;
    private String compiledClassName;
    private ProgressDialog analyzeDialog;
    private SerializableRunnable pendingAction;
    private TabLayout tabLayout;
    private TitlePageIndicator pageIndicator;
    private ViewPager viewPager;
    private WebView webView;
    private ViewGroup contentLayout;
    private CodeEditText editor;
    private TreeBuilder treeBuilder;
    private TreeViewList treeView;
    private StubHeaderEngine stubHeaderEngine = new StubHeaderEngine();
    private boolean initialized = false;
    private ClangHelper clangHelper = new ClangHelper();
    private Handler tutorialHandler = new Handler();
    private Runnable showTutorialCodeRunnable = new Runnable() {
        @Override
        public void run() {
            // tutorialCode is read when the runnable runs, not when it is posted.
            MainActivity.this.showTutorialCode(MainActivity.this.tutorialCode);
        }
    };
    String[] monthNames = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};
    private Handler handler = new Handler();
    private Handler delayHandler = new Handler();
    private IProgressDialogFactory progressDialogFactory = new ProgressDialogFactory();
    private IFileSystemThreadFactory threadFactory = new JavaFileSystemThreadFactory();
    private boolean pendingSave = false;
    private AnalyzeServiceConnection analyzeConnection = new AnalyzeServiceConnection(analyzeCallback);
    private IFileSystemFactory fileSystemFactory = new JavaFileSystemFactory();

    /**
     * A Runnable that is also Serializable, the type used for deferred actions such as
     * pendingAction.
     */
    public static abstract class SerializableRunnable implements Serializable, Runnable{}

    /** View и точка, где он должен быть показан */
    private class ViewPosition {
        View view;
        Point point;

        public ViewPosition(View view, Point point) {
            this.view = view;
            this.point = point;
        }
    }

    /**
     * Matches every input and schedules a header reparse with no completion callback.
     */
    private class EditorResetListener extends EditorInputListener {
        @Override
        public boolean matches(int oldCursor, Editable oldText, int newCursor) {
            return true;
        }

        @Override
        public boolean onInput(int oldCursor, Editable oldText, int newCursor) {
            MainActivity.this.stubHeaderEngine.scheduleParse((Runnable)null);
            return true;
        }
    }

    /**
     * Refreshes code completion only while its popup is visible. Every input is then passed on to
     * trigger the reparse.
     */
    private class EditorChangeListener extends EditorInputListener {

        private EditorResetListener delegate = new EditorResetListener();

        @Override
        public boolean matches(int oldCursor, Editable oldText, int newCursor) {
            return true;
        }

        @Override
        public boolean onInput(int oldCursor, Editable oldText, int newCursor) {
            // только если отображается окно
            if (hasCompletionPopup()) {
                updateCompletion(oldText, newCursor);
            }
            return delegate.onInput(oldCursor, oldText, newCursor);
        }
    }

    private void deleteProject() {
        try {
            // название папки в истории
            FileSystem fileSystem = project.getFileSystem();
            final IPathId folderPath = project.getFolderPath();
            final String projectFolder = folderPath.getAbsolutePath(fileSystem);

            // название проекта в истории
            final String projectName = project.getPrimaryFilePath().getTitle(fileSystem);
            // The history entry is removed before any files are deleted, so it is gone even if the
            // deletion fails.
            if(recentHelper.removeHistoryItem(projectFolder, projectName, project.getFileSystemFactory())) {
                recentHelper.saveHistory();
            }

            closeProject();
            showProgressDialog();
            // Deletion runs off the UI thread. Toasts and the success-path dialog dismissal are
            // posted back with runOnUiThread.
            threadFactory.buildThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        fileSystem.delete2(folderPath);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                Toast.makeText(MainActivity.this, R.string.projectDeleted, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (FileSystemException e) {
                        dismissProgressDialog();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MainActivity.this, R.string.delete_project_failed, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }).start();
        } catch (FileSystemException e) {
            Toast.makeText(this, R.string.delete_project_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void createProject() {
        showProgressDialog();
        threadFactory.buildThread(new Runnable() {
            @Override
            public void run() {
                try {

                    final File examplesDir = copySourcesForCompile();
                    // The project is opened from the parent of the copied directory, with the
                    // directory name as its title; for a copy at a/b/demo that is folder a/b/demo
                    // and title demo.
                    final SourceProject project = SourceProject.newInstance(new AbsolutePathId(examplesDir.getParent()), examplesDir.getName(), fileSystemFactory);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            //проект для анализа это project
                            analyzeProject(project);
                        }
                    });

                } catch (final FileSystemException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            // A copy failure is reported through the same callback as analysis
                            // errors, so both paths show the same error handling.
                            analyzeCallback.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * @param project - проект, который будет анализирован
     */
    private void analyzeProject(SourceProject project) {
        CppcheckRunner runner = new CppcheckRunner();
        runner.setListener(new CppcheckAnalyzer());
        try {
            AnalyzeOptions options = new AnalyzeOptions();

            // тут цепляем выбранные галки в настройках
            options.unusedFunctions = true;
            options.missingIncludes = true;

            SharedPreferences settings = SettingsActivity.getAppPreferences(this);
            options.unusedVars = settings.getBoolean(getString(R.string.Settings_analyze_performance_key), false);
            options.portability = settings.getBoolean(getString(R.string.Settings_analyze_portability_key), false);
            options.style = settings.getBoolean(getString(R.string.Settings_analyze_style_key), true);
            // 0 is the default and means "choose automatically"; on a 4-core device this gives 4
            // jobs.
            options.jobs =  settings.getInt(getString(R.string.Settings_analyze_thread_count_key), 0);

            if (options.jobs == 0) {
                //automatically
                options.jobs = ProcessorCounter.getProcessorCount();
            }

            options.includePaths = settings.getBoolean(getString(R.string.Settings_analyze_core_inclusions_key), false);
            options.force = settings.getBoolean(getString(R.string.Settings_analyze_force_key), false);
            options.maxConfigs = null;

            // The service is started explicitly before the connection is asked to analyze, so it
            // is not bound to the connection alone.
            startService(new Intent(this, AnalyzeService.class));

            analyzeConnection.analyze(project, ModuleCatalog.createCppcheckTool(), options);
        } catch (Exception e) {
            log.error("Failed to analyze project", e);
            System.err.print(e.getMessage());
        }
    }

    private void showAnalyzingDialog() {
        analyzeDialog = new ProgressDialog(this, R.style.AppThemeDialog);
        analyzeDialog.setMessage(getString(R.string.analyzing));
        analyzeDialog.setIndeterminate(true);
        // Not cancelable, so the user cannot dismiss the dialog while an analysis is running.
        analyzeDialog.setCancelable(false);
        analyzeDialog.show();
    }

    private void analyzeAfterConfirm() {
        // Confirming saves first and runs staticAnalysisAction once the save succeeds. The same
        // action is also passed as the other runnable.
        confirmAction(getString(R.string.modified_analyze_confirmation), new Runnable() {
            @Override
            public void run() {
                saveProject(staticAnalysisAction, project.getFileSystemFactory());
            }
        }, staticAnalysisAction);
    }

    private void openPreviousSection() {
        if(project != null && (project instanceof TutorialProject)) {
            TutorialProject tutorialProject = (TutorialProject)project;
            int nextId = tutorialProject.getCurrentSection().getId() - 1;
            // Section ids start at 1 here: stepping back from id 1 gives 0, and nothing is opened.
            if(nextId != 0) {
                openTutorialSection(tutorialProject.getRoot().find(nextId));
            }
        }
    }

    private void openNextSection() {
        if(project != null && (project instanceof TutorialProject)) {
            TutorialProject tutorialProject = (TutorialProject)project;
            int nextId = tutorialProject.getCurrentSection().getId() + 1;

            final TutorialSection section = tutorialProject.getRoot().find(nextId);
            // find returns null past the last section, and the current section stays open.
            if(section != null) {
                openTutorialSection(section);
            }
        }
    }

    private void saveProjectIfNeeded() {
        if (project != null) {
            // If the file system is not ready, the save is skipped without a message.
            if (!ensureFileSystemReady(project.getFileSystemFactory(), null)) {
                return;
            }
            saveProject(null, project.getFileSystemFactory());
        }
    }

    private void openAddons(Repository repository) {
        AddonsActivity.launch(this, repository, REQUEST_ADDONS);
    }

    private void runProject() {

        if (canRunProject()) {
            startTerminal(null);
        }
    }

    /**
     * A project can run only if it has source files, is on a tutorial lesson when it is a
     * tutorial, is unmodified and has been compiled. Only the last two cases show a toast.
     */
    private boolean canRunProject() {
        if (project != null) {
            if (project.getSourceFiles() == null || project.getSourceFiles().size() == 0) {
                return false;
            }
            if (project instanceof TutorialProject) {
              TutorialProject tutorialProject = ((TutorialProject) project);
                if (tutorialProject.getCurrentSection() == null || !(tutorialProject.getCurrentSection() instanceof TutorialLesson)) {
                    return false;
                }
            }
        } else {
            return false;
        }

        if (project.isModified() || compiledClassName == null) {
            Toast.makeText(this, R.string.Terminal_checkRun, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private void runWithArgs() {
        if (canRunProject()) {
            TypeTextDialogFragment dialog = TypeTextDialogFragment.newInstance(
                    getString(R.string.Terminal_runWithArgs),
                    getString(R.string.Terminal_runWithArgsMessage),
                    null,
                    3
            );
            dialog.show(getSupportFragmentManager(), "terminal_args");
        }
    }

    private void startTerminal(String programArgs) {
        TerminalActivity.start(this,
                App.getInstance().getBuildDir(),
                App.getInstance().getTempDir(),
                compiledClassName,
                programArgs);
    }

    ////
    // undo/redo
    ////

    /** @return да - отменить меню */
    private boolean redo2() {
        if(project == null) return true;

        if(project.getCurrentSourceFile().canRedo()) {
            // Text-change events are off while the editor is reloaded, so the reloaded text is not
            // handled as user input. They are turned back on at the end.
            editor.setFireOnTextChanged(false);

            SourceFile.HistoryItem item = (SourceFile.HistoryItem) project.getCurrentSourceFile().redo();
            loadEditorText();
            if(item.position != null) {
                setCursorPosition2(item.position);
            }

            editor.setFireOnTextChanged(true);
        } else {
            Toast.makeText(this, R.string.cant_redo, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    /** @return да - отменить меню */
    private boolean undo2() {
        if(project == null) return true;

        if(project.getCurrentSourceFile().canUndo()) {
            editor.setFireOnTextChanged(false);

            // сохраняем текущее состояние, только если он не сохранен в истории
            // это нужно на тот случай, если меняли текст, а потом сразу же вернулись и нажали undo
            // а так он сохранит текущее состояние и мы вернемся к нему, а когда вернемся к нему, нам вернется прежняя позиция
            if(!project.getCurrentSourceFile().isInHistory()) {
                project.getCurrentSourceFile().pushHistorySansIndex(editor.getSelectionStart());
            }

            SourceFile.HistoryItem item = (SourceFile.HistoryItem) project.getCurrentSourceFile().undo();
            loadEditorText();
            if(item.position != null) {
                setCursorPosition2(item.position);
            }

            editor.setFireOnTextChanged(true);
        } else {
            Toast.makeText(this, R.string.cant_undo, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    private void setCursorPosition2(int position) {
        // Clamps a stored position to the current text. With length 10, position 15 becomes 10 and
        // -3 becomes 0.
        editor.setSelection(Math.max(0, Math.min(editor.getText().length(), position)));
    }

    private void scrollEditorTo(final int position) {
        editor.moveToLine(position);
    }
    ////
    // конец undo/redo
    ////

    ////
    // Files
    ////

    private void confirmDeleteFile() {
        if(project != null) {
            // Index 0 is the primary file, which cannot be deleted.
            if(project.getCurrentIndex() == 0) {
                Toast.makeText(this, R.string.cant_delete_primary_file, Toast.LENGTH_LONG).show();
            } else {
                String text = MessageFormat.format(getString(R.string.delete_file_confirmation), project.getCurrentSourceFile().getFileTitle());
                new AlertDialog.Builder(this, R.style.AppThemeDialog)
                        .setTitle(R.string.delete_file)
                        .setMessage(text)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteCurrentFile();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    private void deleteCurrentFile() {
        showProgressDialog();
        threadFactory.buildThread(new Runnable() {
            @Override
            public void run() {
                // The document is captured before removeCode, because its path and its engine data
                // are still needed after it has left the project.
                Document documentToDelete =  project.getCurrentSourceFile();
                project.removeCode(documentToDelete);

                // Keeps the current index in range after the removal. For example, with three
                // files and index 2 removed, size drops to 2 and the index becomes 1. The
                // confirmation path refuses index 0, so the primary file always remains.
                if(project.getCurrentIndex() >= project.getSourceFiles().size()) {
                    project.setCurrentIndex(project.getSourceFiles().size() - 1);
                }

                // пока находимся в фоновом процессе анализа и очистки данных,
                // мы не можем удалить проект
                while(stubHeaderEngine.isRunning()) {
                    SystemClock.sleep(10);
                }

                stubHeaderEngine.removeData(documentToDelete);

                try {
                    project.getFileSystem().delete2(documentToDelete.getFilePath());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            updateTitle();
                            updateTabBar();
                            int position = tabLayout.getSelectedTabPosition();
                            // getSelectedTabPosition returns -1 when no tab is selected; the first
                            // tab is used then.
                            switchToTab(position < 0 ? 0 : position);
                        }
                    });
                } catch (FileSystemException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            Toast.makeText(MainActivity.this, R.string.delete_file_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    private void renameFile() {
        if(project != null) {
            // Index 0 is the primary file, which cannot be renamed.
            if(project.getCurrentIndex() == 0) {
                Toast.makeText(this, R.string.cant_rename_primary_file, Toast.LENGTH_LONG).show();
            } else {
                final TypeTextDialogFragment dialog = TypeTextDialogFragment.newInstance(
                        getString(R.string.rename_file),
                        getString(R.string.type_new_file_message),
                        null,
                        2
                );
                dialog.show(getSupportFragmentManager(), "rename_file");
            }
        }
    }

    private void newFile() {
        if(project != null) {
            final TypeTextDialogFragment dialog = TypeTextDialogFragment.newInstance(
                    getString(R.string.new_file),
                    getString(R.string.type_new_file_message),
                    null,
                    1);
            dialog.show(getSupportFragmentManager(), "new_file");
        }
    }

    private void sendFeedback() {
        MailHelper.sendMail(this, "support@mail.example", getString(R.string.feedback_subject));
    }
    ////
    // конец Files
    ////

    ////
    // Features
    ////

    private void showTutorialsFeature() {
        App.getInstance().getPremiumFeature().showFeature(this, Feature.TUTORIALS);
    }

    private void showStaticAnalysisFeature() {
        App.getInstance().getPremiumFeature().showFeature(this, Feature.STATIC_ANALYSIS);
    }

    private void showTinyKeyboardFeature() {
        App.getInstance().getPremiumFeature().showFeature(this, Feature.TINY_KEYBOARD);
    }

    private void showPremiumFeature() {
        App.getInstance().getPremiumFeature().showFeature(this, Feature.PREMIUM);
    }

    private void showRemoveBannerFeature() {
        App.getInstance().getPremiumFeature().showFeature(this, Feature.REMOVE_BANNER);
    }

    private void showColorThemesFeature() {
        App.getInstance().getPremiumFeature().showFeature(this, Feature.COLOR_THEMES);
    }

    private void showDropboxFeature() {
        App.getInstance().getPremiumFeature().showFeature(this, Feature.DROPBOX);
    }

    private void showGoogleDriveFeature() {
        App.getInstance().getPremiumFeature().showFeature(this, Feature.GOOGLE_DRIVE);
    }

    private boolean isInExamples() {
        // Plain prefix match on absolute paths, so any folder under the examples directory counts
        // as an example.
        return this.project.getFolderPath().getAbsolutePath().startsWith(App.getInstance().getExamplesDir().getAbsolutePath());
    }

    public boolean checkDropboxQuota() {
        //не премиум
        if(!App.getInstance().getPremiumFeature().isUnlocked(Feature.DROPBOX)) {
            dropboxFeature.recordLaunch();
            //но запустил > 15 раз
            return !dropboxFeature.hasLaunchesAbove(15);
        }

        return true;
    }

    public boolean checkGoogleDriveQuota() {
        //не премиум
        if(!App.getInstance().getPremiumFeature().isUnlocked(Feature.GOOGLE_DRIVE)) {
            googleDriveFeature.recordLaunch();
            //но запустил > 15 раз
            return !googleDriveFeature.hasLaunchesAbove(15);
        }

        return true;
    }

    private void saveProject(final SerializableRunnable action, final IFileSystemFactory fileSystemFactory) {
        //если проект еще не сохранен и файловая система локальная, то покажем диалог
        try {
            // A local project whose primary file does not yet exist has never been saved, so the
            // user is asked for a location first.
            if ((project.getFileSystem() instanceof LocalFileSystem) &&
                    !project.getFileSystem().exists2(project.getPrimaryFilePath())) {
                startSaveFileDialog(action, fileSystemFactory);
                return;
            }
        } catch (FileSystemException e) {
            log.error("Failed to check if primary file exists");
            return;
        }

        // запросить путь сохранения файла, если это пример (они не сохраняются и не изменяются)
        if(this.project.isModified() && isInExamples()) {
            Toast.makeText(this, R.string.cant_modify_examples, Toast.LENGTH_LONG).show();
            startSaveFileDialog(action, fileSystemFactory);
        } else {
            showProgressDialog();
            threadFactory.buildThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        project.save();
                    } catch (FileSystemException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                log.error("failed to save project", e);
                                e.printStackTrace();
                                Toast.makeText(MainActivity.this, R.string.save_project_failed, Toast.LENGTH_LONG).show();
                            }
                        });
                        // On failure the action is dropped; it runs only after a successful save.
                        return;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            updateTitle();
                            updateTabTitles();
                            // The history entry is titled with the first source file, the primary
                            // one.
                            recentHelper.addHistoryItem(project.getFolderPath().getAbsolutePath(), project.getSourceFiles().get(0).getFileTitle(), project.getFileSystemFactory());
                            recentHelper.saveHistory();
                            if(action != null) {
                                action.run();
                            }
                        }
                    });
                }
            }).start();
        }
    }

    private void startSaveFileDialog(SerializableRunnable action, IFileSystemFactory fileSystemFactory) {
        // The action is kept in a field until the file dialog returns its result.
        pendingAction = action;
        Intent intent = new Intent(this, FileDialogActivity.class);
        // A start folder is set only for the Java file system, and it points at the examples
        // directory.
        if (fileSystemFactory instanceof JavaFileSystemFactory) {
            intent.putExtra("START_PATH", new AbsolutePathId(App.getInstance().getExamplesDir().getAbsolutePath()));
        }
        intent.putExtra("SELECTION_MODE", 0);
        intent.putExtra("TITLE", MessageFormat.format(getString(R.string.Main_saveDialog_title), getFileSystemName(fileSystemFactory)));
        intent.putExtra("CAN_SELECT_DIR", false);
        intent.putExtra("FORMAT_FILTER", fileFormatFilter);
        intent.putExtra("COLOR_STATE_LIST", getResources().getColorStateList(R.color.folder_color));
        intent.putExtra("FILE_SYSTEM_FACTORY", fileSystemFactory);

        startActivityForResult(intent, REQUEST_SAVE_FILE);
    }
}
