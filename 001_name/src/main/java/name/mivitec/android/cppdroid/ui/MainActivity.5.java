package name.mivitec.android.cppdroid.ui;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lamerman.FileDialogActivity;
import com.lamerman.IProgressDialogFactory;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.engine.StubHeaderEngine;
import name.mivitec.android.cppdroid.core.IProject;
import name.mivitec.android.cppdroid.core.ProjectOpener;
import name.mivitec.android.cppdroid.core.TutorialProject;
import name.mivitec.android.cppdroid.core.TutorialSection;
import name.mivitec.android.cppdroid.core.TutorialTreeAdapter;
import name.mivitec.android.cppdroid.core.TutorialTreeBuilder;
import name.mivitec.android.cppdroid.helper.RecentHelper;
import name.mivitec.android.cppdroid.module.TutorialCodeAdapter;
import name.mivitec.android.helper.StreamCopier;
import name.mivitec.android.ui.ResizableLinearLayout;
import name.mivitec.android.ui.adapter.CodeCompleteAdapter;
import name.mivitec.android.ui.adapter.DiagnosticAdapter;
import name.mivitec.android.ui.adapter.TabPagerAdapter;
import name.mivitec.android.ui.dialog.TypeTextDialogListener;
import name.mivitec.android.ui.editor.CodeEditText;
import name.mivitec.android.ui.editor.IndexedText;
import name.mivitec.android.ui.editor.Rule;
import name.mivitec.android.ui.tree.EntityTreeAdapter;
import name.mivitec.android.ui.tree.TreeBuilder;
import name.mivitec.clang.Document;
import name.mivitec.clang.dto.diag.Diagnostic;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.ChildPathId;
import name.mivitec.fs.DropboxFileSystemFactory;
import name.mivitec.fs.FileSystem;
import name.mivitec.fs.FileSystemException;
import name.mivitec.fs.GoogleDriveFileSystemFactory;
import name.mivitec.fs.IFileSystemFactory;
import name.mivitec.fs.IFileSystemThreadFactory;
import name.mivitec.fs.IPathId;
import name.mivitec.fs.JavaFileSystemFactory;
import name.mivitec.fs.JavaFileSystemThreadFactory;
import name.mivitec.fs.LocalFileSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pl.polidea.treeview.TreeViewList;

/**
 * Main activity.
 */
public class MainActivity extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        RecentHelper.HistoryListener,
        TypeTextDialogListener {
    private static Logger log = LoggerFactory.getLogger("CppDroid");

    private static final int REQUEST_CREATE_PROJECT;
    private static final String[] fileFormatFilter;

    private static Map<Class, Integer> classIconIds;

    private EditText searchEditText;

    private ImageView iconView;
    private ResizableLinearLayout leftResizable;
    private Spinner codeSnippetSpinner;

    private MenuItem cutItem;
    private MenuItem copyItem;
    private MenuItem compileActionItem;
    private MenuItem deleteItem;
    private MenuItem closeMenuItem;

    private WebView webView;

    private CodeEditText editor;
    private ViewGroup container;

    private TutorialCodeAdapter lessonSourceAdapter;

    private TreeViewList navigatorTree;

    private TreeBuilder entityTreeAdapter;
    private EntityTreeAdapter navigatorModel;
    private TreeViewList treeView;

    private TutorialTreeBuilder projectState;

    private TutorialTreeAdapter projectAdapter;
    private View navigatorSection;
    private View tutorialNavigatorSection;
    private View tutorialSection;
    private View bottomPanel;
    private RecentHelper recentHelper;
    private StubHeaderEngine engine = new StubHeaderEngine();
    private IProject project;
    private String compiledClassName;
    private ProgressBar progressBar;
    private DiagnosticAdapter diagnosticsAdapter;
    private DiagnosticAdapter analysisAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TitlePageIndicator pageIndicator;
    private TabPagerAdapter pagerAdapter;
    private Dialog currentDialog;
    private TextView getPremiumText;
    private boolean dirty = false;
    private AdRequest adRequest;

    private boolean allowBack = false;

    private Runnable adRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshAds();
        }
    };

    /**
     * The ordinals are passed to pagerAdapter.setPageEnabled as page indexes, so the constant
     * order must match the order of the pager's pages. Reordering or inserting a constant toggles
     * the wrong page.
     */
    private enum TopSection {
        NAVIGATOR_SECTION, TUTORIAL_NAVIGATOR_SECTION, TUTORIAL_SECTION, EDITOR_SECTION
    }

    private boolean bottomPanelCollapsed = false;
    private boolean tinyKeyboardMode = false;

    private int highlightDelay = 10;

    /**
     * While the separator is dragged, the editor ignores size changes; it highlights once on
     * release instead of on every resize step.
     */
    private ResizableLinearLayout.SeparatorListener resizeListener = new ResizableLinearLayout.SeparatorListener() {
        @Override
        public void onSeparatorPressed() {
            editor.setIgnoreSizeChanged(true);
        }

        @Override
        public void onSeparatorReleased() {
            editor.setIgnoreSizeChanged(false);
            editor.doHighlight2();
        }
    };

    private boolean keyboardVisible = false;

    private Bundle savedState;
    private CodeCompleteAdapter completionAdapter;
    private int completionMaxVisible;
    /**
     * Project and cursor are read when the runnable runs, not when it is posted, so a project must
     * still be open then.
     */
    private Runnable completeAfterDot = new Runnable() {
        @Override
        public void run() {
            showCompletion(engine.completeAt(project.getCurrentSourceFile(), editor.getCursorPosition()));
        }
    };

    private Runnable completeAfterArrow = new Runnable() {
        @Override
        public void run() {
            showCompletion(engine.completeMember(project.getCurrentSourceFile(), editor.getCursorPosition()));
        }
    };

    private Runnable autocompleteRunnable = new Runnable() {
        @Override
        public void run() {
            showCompletion(engine.completeFunction(project.getCurrentSourceFile(), editor.getCursorPosition()));
        }
    };

    private List<Diagnostic> diagnostics = new ArrayList<Diagnostic>();
    private List<Diagnostic> analysisDiagnostics = new ArrayList<Diagnostic>();
    String[] monthNames = new String[]{"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};

    private static NumberFormat numberFormat;
    private static int formatDigits;
    private static boolean dialogShowing;

    private Handler handler = new Handler();
    private IProgressDialogFactory progressDialogFactory = new ProgressDialogFactory();
    private IFileSystemThreadFactory threadFactory = new JavaFileSystemThreadFactory();
    private boolean stateRestored = false;

	/**
	 * This method is used for not to create new instance of NumberFormat all the time.
	 */
	public static String formatNumber(int number, int digits) {
		// The cached format is rebuilt when none exists yet, when a different width is asked for,
		// or when dialogShowing is set; that flag is cleared here. Grouping is off, so 1234 with 2
		// digits gives "1234", not "1,234"; 7 with 2 digits gives "07". The format and flags are
		// static and shared by all callers.
		if (numberFormat == null || formatDigits != digits || dialogShowing) {
			numberFormat = NumberFormat.getInstance();
			numberFormat.setGroupingUsed(false);

            dialogShowing = false;

			numberFormat.setMinimumIntegerDigits(digits);

			formatDigits = digits;
		}

		return numberFormat.format(number);
	}

    /**
     * Create next project file using current date.
     */
    protected String[] createProjectFile() throws IOException {
        // Builds names as "project_" + month abbreviation + two-digit day + a letter from 'a' to
        // 'z'. On March 5 the first free one is "project_mar05a", then "project_mar05b". Returns
        // {folder absolute path, file name}, or null once all 26 letters for the day are taken.
        File projectsDir = App.getInstance().getProjectsDir();

        Calendar date = Calendar.getInstance();

        int day = date.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based (January is 0), so it indexes monthNames directly.
        int month = date.get(Calendar.MONTH);

        String monthName = monthNames[month];

        String dayPart = formatNumber(day, 2);

        String projectNamePrefix = monthName + dayPart;

        // 97 is 'a' and 123 is one past 'z', so at most 26 names are tried.
        int charCode = 97;

        while (charCode != 123) {
            String projectName = "project_" + projectNamePrefix + (char)(charCode);

            File projectParentFolder = new File(projectsDir, projectName);

            if (!projectParentFolder.exists() && !new File(projectsDir, projectName).exists()) {
                projectParentFolder.mkdirs();

                File projectFile = new File(projectParentFolder, projectName + ".cpp");
                projectFile.createNewFile();

                return new String[] { projectFile.getParentFile().getAbsolutePath(), projectFile.getName() };
            }

            charCode++;
        }

        return null;
    }

    /**
     * Theme extraction reports its own failures with a toast, so a false result here comes from
     * configuring the engine.
     */
    private boolean initSdk() {
        try {
            configureSmartEngine();
            extractThemes();

            return true;
        } catch (Throwable e) {
            log.error("Failed to initialize sdk", e);
            return false;
        }
    }

    private void extractThemes() {
        IndexedText[] themes = new IndexedText[]{
                new IndexedText(R.raw.default_adt, "Default.adt"),
                new IndexedText(R.raw.darcula_adt, "Darcula.adt"),
                new IndexedText(R.raw.solarized_adt, "Solarized.adt"),
                new IndexedText(R.raw.xcode_adt, "Xcode.adt"),
        };

        try {
            StreamCopier copier = new StreamCopier();

            // Only missing theme files are extracted, so existing files are never overwritten. The
            // loop is inside the try, so one failure skips the themes after it.
            for (IndexedText theme : themes) {
                File file = new File(App.getInstance().getThemesDir(), theme.getText());
                if (!file.exists())
                copier.copy(getResources().openRawResource(theme.getIndex()), file);
            }
        } catch (Throwable e) {
            Toast.makeText(this, R.string.Theme_failed_extract, Toast.LENGTH_LONG).show();
        }
    }

    private void scheduleDelayedRefresh() {
        // The handler was created with the activity, so the tutorial navigator page is shown on
        // that thread two seconds later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showTutorialNavigatorPage();
            }
        }, 2000);
    }

    /**
     * Matches every input and drops the engine's pending runnable, so a completion scheduled
     * before the edit does not run afterwards.
     */
    private class EditorResetListener extends Rule {
        @Override
        public boolean matches(int offset, Editable program, int count) {
            return true;
        }

        @Override
        public boolean onInput(int offset, Editable program, int count) {
            engine.setPendingRunnable(null);
            return true;
        }
    }

    private class EditorChangeListener extends Rule {
        private EditorResetListener delegate = new EditorResetListener();
        @Override
        public boolean matches(int offset, Editable program, int count) {
            return true;
        }

        @Override
        public boolean onInput(int offset, Editable program, int count) {
            // Typed text reaches the completion popup only while the popup is shown, but the reset
            // delegate runs on every input.
            if (hasCompletionPopup()) {
                onTextInserted(program, count);
            }

            return delegate.onInput(offset, program, count);
        }
    }

    private class ViewAnchor {
        View view;
        Point point;

        public ViewAnchor(View view, Point point) {
            this.view = view;
            this.point = point;
        }
    }

    /**
     * Being Serializable as well as Runnable, an instance can be stored in an Intent extra or a
     * Bundle.
     */
    public static abstract class SerializableRunnable implements Serializable, Runnable {

    }

    private void closeProjectWithConfirm() {
        confirmCloseProject(new Runnable() {
            @Override
            public void run() {
                closeProject();
            }
        });
    }

    /**
     * A dialog is shown only when a project is open and modified; otherwise `otherwise` runs at
     * once. Yes runs onConfirm, No runs onCancel if it is not null, and dismissing the dialog runs
     * neither.
     */
    private void confirmClose(String message, final Runnable onConfirm, final Runnable otherwise, final Runnable onCancel) {
        if (project != null && project.isModified()) {
            new AlertDialog.Builder(this, R.style.AppThemeDialog)
                    .setTitle(R.string.confirmation)
                    .setMessage(message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onConfirm.run();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (onCancel != null) {
                                onCancel.run();
                            }
                        }
                    })
                    .create().show();
        } else {
            otherwise.run();
        }
    }

    private void closeAndShowOpenDialog(final IFileSystemFactory factory, final SerializableRunnable runOnReady) {
        Runnable closeAndOpen = new Runnable() {
            @Override
            public void run() {
                closeProject();
                showOpenDialog(factory, runOnReady);
            }
        };
        // The same runnable is given for both cases, so the project is closed and the open dialog
        // shown on either path.
        confirmCloseOrRun(getString(R.string.modified_close_confirmation), closeAndOpen, closeAndOpen);
    }

    private void showOpenDialog(IFileSystemFactory factory, SerializableRunnable runOnReady) {
        if (ensureFileSystemReady(factory, runOnReady)) {
            Intent intent = new Intent(this, FileDialogActivity.class);
            // Only the local file system gets a start path, the app root directory; other file
            // systems start wherever the dialog defaults.
            if (factory instanceof JavaFileSystemFactory) {
                intent.putExtra("START_PATH", new AbsolutePathId(App.getInstance().getRootDir().getAbsolutePath()));
            }
            intent.putExtra("SELECTION_MODE", 1);
            intent.putExtra("TITLE", MessageFormat.format(getString(R.string.Main_openDialog_title), getFileSystemName(factory)));
            intent.putExtra("CAN_SELECT_DIR", false);
            intent.putExtra("FORMAT_FILTER", fileFormatFilter);
            intent.putExtra("COLOR_STATE_LIST", getResources().getColorStateList(R.color.folder_color));
            // The factories are passed as extras, so their types must remain Serializable or
            // Parcelable for putExtra to accept them.
            intent.putExtra("FILE_SYSTEM_FACTORY", factory);
            intent.putExtra("PROGRESS_DIALOG_FACTORY", progressDialogFactory);
            // The chosen file comes back through onActivityResult with REQUEST_CREATE_PROJECT.
            startActivityForResult(intent, REQUEST_CREATE_PROJECT);
        }
    }

    public static String getFileSystemName(IFileSystemFactory factory) {
        // Lookup is by exact class, so a subclass or an unlisted factory gets a null id, and
        // unboxing it throws NullPointerException.
        return App.getInstance().getString(getFileSystemNameIds().get(factory.getClass()));
    }

    /**
     * Lazily fills a static map from factory class to the string resource of that file system's
     * name.
     */
    private static Map<Class, Integer> getFileSystemNameIds() {
        if (classIconIds == null) {
            classIconIds = new HashMap<Class, Integer>();
            classIconIds.put(JavaFileSystemFactory.class, R.string.javaFileSystem);
            classIconIds.put(DropboxFileSystemFactory.class, R.string.dropboxFileSystem);
            classIconIds.put(GoogleDriveFileSystemFactory.class, R.string.googleDriveFileSystem);
        }
        return classIconIds;
    }

    public void closeProject() {
        // The completion popup is hidden first, before the editor text it refers to is cleared.
        if (hasCompletionPopup()) {
            hideCompletion();
        }

        if (lessonSourceAdapter != null) {
            lessonSourceAdapter.clear();
            lessonSourceAdapter.notifyDataSetChanged();
        }
        // Change listeners are turned off before the text is cleared so clearing does not trigger
        // the editor rules. They are not turned back on in this method.
        editor.setFireChangeListener(false);
        editor.clearText();
        entityTreeAdapter.reset();
        navigatorModel.notifyDataSetChanged();
        navigatorTree.invalidate();

        projectState.clear();
        projectAdapter.notifyDataSetChanged();
        treeView.invalidate();

        webView.clearView();

        diagnostics.clear();
        diagnosticsAdapter.notifyDataSetChanged();
        analysisDiagnostics.clear();
        analysisAdapter.notifyDataSetChanged();

        engine.clear();

        // Files are deleted only for non-tutorial projects on the local file system whose primary
        // file still exists.
        try {
            if (project != null) {
                if (!(project instanceof TutorialProject)) {
                    if (project.getPrimaryFilePath() != null && project.getFileSystem() instanceof LocalFileSystem) {
                        if (project.getFileSystem().exists2(project.getPrimaryFilePath())) {
                            // an untouched new project leaves no empty files behind
                            if (allSourcesEmpty()) {
                                for (int i = 0; i < project.getSourceFiles().size(); i++) {
                                    Document sourceFile = project.getSourceFiles().get(i);
                                    project.getFileSystem().delete2(sourceFile.getFilePath());
                                }

                                project.getFileSystem().delete2(project.getFolderPath());
                            }
                        }
                    }
                }
            }
        } catch (FileSystemException e) {
            log.error("failed to close project", e);
            // On a file system error the views are already cleared but the project field is kept,
            // and the rest of the reset below is skipped.
            return;
        }

        project = null;
        compiledClassName = null;

        updateEditorEnabled();
        updateTitle();
        tabLayout.removeAllTabs();

        setMessage2("");
        searchEditText.getText().clear();

        progressBar.setProgress(0);

        leftResizable.setVisibility(View.INVISIBLE);

        updateMenuItems();
        invalidateOptionsMenu();

        // Only a hint to the VM; collection is not guaranteed.
        System.gc();
    }

    /**
     * A source whose program is null counts as empty; a project with no source files counts as all
     * empty.
     */
    private boolean allSourcesEmpty() {
        boolean result = true;
        for (int i = 0; i < project.getSourceFiles().size(); i++) {
            Document sourceFile = project.getSourceFiles().get(i);
            if (sourceFile.getProgram() != null && sourceFile.getProgram().length() > 0) {
                result = false;
                break;
            }
        }

        return result;
    }

    public String getProjectTitle() {
        // Local projects show the bare title; other file systems prefix it with their name and a
        // slash, for example "<name>/hello".
        return (project.getFileSystemFactory() instanceof JavaFileSystemFactory ? "" : (getFileSystemName(project.getFileSystemFactory()) + "/")) + project.getTitle();
    }

    private void updateTitle() {
        // Both branches below overwrite this title; with no project the title becomes null.
        getSupportActionBar().setTitle(R.string.App_title);

        if (project != null) {
            getSupportActionBar().setTitle((project.isModified() ? "*" : "") + getProjectTitle());
        } else {
            getSupportActionBar().setTitle((CharSequence) null);
        }
    }

    private void updateTabTitles() {
        if (project != null) {
            // Tab titles are rewritten only for multi-file projects. Tab i is assumed to show
            // source file i, so the tab count must not exceed the number of sources.
            if (project.getSourceFiles().size() > 1) {
                for (int i = 0; i < tabLayout.getTabCount(); ++i) {
                    tabLayout.getTabAt(i).setText((project.getSourceFiles().get(i).isModified() ? "*" : "") + project.getSourceFiles().get(i).getFileTitle());
                }
            }
        }
    }

    private void showProgressDialog() {
        // Only one progress dialog is tracked; showing another before dismissing loses the
        // reference to the first.
        currentDialog = progressDialogFactory.build(this, null);
        progressDialogFactory.show(currentDialog);
    }

    private void dismissProgressDialog() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    public void openProject(final IPathId path, final String name, final IFileSystemFactory factory, final boolean checkMustExist, final SerializableRunnable runOnReady) {
        // Quota checks come first, so an over-quota Dropbox or Google Drive open shows the feature
        // screen and never reaches ensureFileSystemReady or the progress dialog.
        if (factory instanceof DropboxFileSystemFactory && !checkDropboxQuota()) {
            showDropboxFeature();

            return;
        } else if (factory instanceof GoogleDriveFileSystemFactory && !checkGoogleDriveQuota()) {
            showGoogleDriveFeature();

            return;
        }

        if (!ensureFileSystemReady(factory, runOnReady)) {
            return;
        }

        showProgressDialog();

        // Opening runs off the UI thread. Any Throwable from ProjectOpener is caught inside; the
        // outer catch only handles FileSystemException from building the file system or checking
        // existence.
        threadFactory.buildThread(new Runnable() {

            @Override
            public void run() {
                try {
                    final FileSystem fileSystem = factory.build();

                    IPathId filePath = new ChildPathId(path, name);

                    // A missing project file also drops its entry from the recent history, which
                    // is saved only if something was removed.
                    if (checkMustExist && !fileSystem.exists2(filePath)) {
                        if (recentHelper.removeHistoryItem(filePath.getAbsolutePath(fileSystem), name, factory)) {
                            recentHelper.saveHistory();
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                Toast.makeText(MainActivity.this, R.string.projectNotFound, Toast.LENGTH_LONG).show();
                            }
                        });

                        return;
                    } else {
                        try {
                            // A path that is not already absolute is resolved through the file
                            // system of the project that is current at this moment, not through
                            // the one just built.
                            AbsolutePathId parent = (path instanceof AbsolutePathId) ? (AbsolutePathId) path : new AbsolutePathId(path.getAbsolutePath(project.getFileSystem()));
                            // The project field is assigned on this background thread; everything
                            // that touches views is posted back with runOnUiThread.
                            project = ProjectOpener.getInstance().openProject(factory, parent, name);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    attachChangeListeners();
                                    refreshProjectViews();
                                    showProjectUi();
                                }
                            });
                        } catch (final Throwable e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                    String message = getString(R.string.open_project_failed);
                                    log.error(message, e);
                                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                                }
                            });

                            return;
                        }
                    }

                    // Runs after the success post above because both are queued in order from this
                    // thread. This one also dismisses the progress dialog and makes the left panel
                    // visible.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            refreshProjectViews();
                            showProjectUi();
                            leftResizable.setVisibility(View.VISIBLE);

                            invalidateOptionsMenu();
                        }
                    });
                } catch (FileSystemException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            Toast.makeText(MainActivity.this, R.string.open_project_failed, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }).start();
    }

    private void showProjectUi() {
        if (project instanceof TutorialProject) {
            showTutorialTree();

            TutorialProject tutorialProject = (TutorialProject) project;
            // A tutorial resumes at its current section; with none, it opens the section returned
            // by getRoot().find(1).
            final TutorialSection section = tutorialProject.getCurrentSection() != null ? tutorialProject.getCurrentSection() : tutorialProject.getRoot().find(1);

            showTutorialNavigator();
            openTutorialSection(section);
        } else {
            showEditor(true);
            showNavigator();
        }

        updateMenuItems();
    }

    private void updateMenuItems() {
        boolean hasProject = project != null;
        boolean isTutorial = project != null && (project instanceof TutorialProject);

        // Each item can still be null, for example before the options menu exists, so each is
        // checked.
        if (closeMenuItem != null) {
            closeMenuItem.setVisible(hasProject);
        }
        if (cutItem != null) {
            cutItem.setVisible(isTutorial);
        }
        if (copyItem != null) {
            copyItem.setVisible(isTutorial);
        }
        if (compileActionItem != null) {
            compileActionItem.setVisible(hasProject);
        }
        if (deleteItem != null) {
            deleteItem.setVisible(hasProject);
        }
    }

    private void showNavigator() {
        hideTutorialSection();
        setSectionVisible(TopSection.NAVIGATOR_SECTION, true);
        setSectionVisible(TopSection.TUTORIAL_NAVIGATOR_SECTION, false);

        codeSnippetSpinner.setVisibility(View.GONE);

        showEditorPage();
    }

    private void hideTutorialSection() {
        setSectionVisible(TopSection.TUTORIAL_SECTION, false);
    }

    private void showTutorialTree() {
        TutorialProject tutorialProject = (TutorialProject) project;

        projectState.setCurrentSection(tutorialProject.getRoot());
        projectState.rebuild();
        projectAdapter.notifyDataSetChanged();
    }

    private void showTutorialNavigator() {
        setSectionVisible(TopSection.NAVIGATOR_SECTION, false);
        setSectionVisible(TopSection.TUTORIAL_NAVIGATOR_SECTION, true);
        hideEditorSection();

        showTutorialSection();

        showNavigatorPage();

        updateTitle();
    }

    /**
     * Shows or hides one top section. With a pager, each section is a pager page toggled by its
     * enum ordinal. Without one, the matching view's visibility is switched, and NAVIGATOR_SECTION
     * has no view in that branch, so it is ignored.
     */
    private void setSectionVisible(TopSection section, boolean visible) {
        if (viewPager != null) {
            // The current page is remembered by its view, not its index, because enabling or
            // disabling a page shifts the indexes of the pages after it.
            int current = viewPager.getCurrentItem();
            View currentView = pagerAdapter.getVisiblePages().get(current);

            // detach the indicator before the pager's adapter is swapped
            ViewPager dummy = new ViewPager(this);
            dummy.setAdapter(new TabPagerAdapter(this, new View[] { }, new int[] { }));
            pageIndicator.setViewPager(dummy);

            try {
                // An IllegalStateException from clearing the adapter is ignored, so the adapter is
                // still reset and reattached below.
                viewPager.setAdapter(null);
            } catch (IllegalStateException e) {

            }

            pagerAdapter.setPageEnabled(section.ordinal(), visible);

            viewPager.setAdapter(pagerAdapter);

            pageIndicator.setViewPager(viewPager);

            // If the remembered page was the one just hidden, indexOf gives -1 and the current
            // item is left unchanged.
            int newIndex = pagerAdapter.getVisiblePages().indexOf(currentView);
            if (newIndex >= 0) {
                viewPager.setCurrentItem(newIndex);
                pageIndicator.setCurrentItem(newIndex);
            }

            viewPager.invalidate();
        } else {
            View sectionView = null;

            if (section == TopSection.TUTORIAL_NAVIGATOR_SECTION) {
                    sectionView = treeView;
            } else if (section == TopSection.TUTORIAL_SECTION) {
                sectionView = tutorialSection;
            } else if (section == TopSection.EDITOR_SECTION) {
                sectionView = bottomPanel;
            }

            if (sectionView != null) {
                sectionView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void showTutorialSection() {
        setSectionVisible(TopSection.TUTORIAL_SECTION, true);
    }

    private void showEditor(boolean startup) {
        openAsSourceCodeProject(startup);
    }

}
