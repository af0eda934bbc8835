package name.mivitec.android.cppdroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lamerman.IProgressDialogFactory;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.analyze.AnalyzeServiceConnection;
import name.mivitec.android.cppdroid.compile.BuildOptionsBuilder;
import name.mivitec.android.cppdroid.compile.CompileServiceConnection;
import name.mivitec.android.cppdroid.core.EditorState;
import name.mivitec.android.cppdroid.core.IProject;
import name.mivitec.android.cppdroid.core.ProjectTreeManager;
import name.mivitec.android.cppdroid.core.TutorialCode;
import name.mivitec.android.cppdroid.core.TutorialProject;
import name.mivitec.android.cppdroid.core.TutorialSection;
import name.mivitec.android.cppdroid.core.TutorialTreeAdapter;
import name.mivitec.android.cppdroid.core.build.BuildOptions;
import name.mivitec.android.cppdroid.engine.EditorEngine;
import name.mivitec.android.cppdroid.feature.Feature;
import name.mivitec.android.cppdroid.feature.FeatureGuard;
import name.mivitec.android.cppdroid.feature.FeatureManager;
import name.mivitec.android.cppdroid.helper.RecentHelper;
import name.mivitec.android.cppdroid.init.ActivityInstallListener;
import name.mivitec.android.cppdroid.init.Downloader;
import name.mivitec.android.cppdroid.init.InstallService;
import name.mivitec.android.cppdroid.init.InstallServiceConnection;
import name.mivitec.android.cppdroid.init.RepositoryLoader;
import name.mivitec.android.cppdroid.module.Modules;
import name.mivitec.android.cppdroid.module.Repository;
import name.mivitec.android.cppdroid.module.TutorialCodeAdapter;
import name.mivitec.android.helper.BrowserHelper;
import name.mivitec.android.helper.Unzipper;
import name.mivitec.android.keyboard.KeyboardView;
import name.mivitec.android.ui.ResizableLinearLayout;
import name.mivitec.android.ui.adapter.ThemedListAdapter;
import name.mivitec.android.ui.dialog.TypeTextDialogListener;
import name.mivitec.android.ui.editor.CodeEditText;
import name.mivitec.android.ui.editor.DefaultTheme;
import name.mivitec.android.ui.editor.Rule;
import name.mivitec.android.ui.editor.Theme;
import name.mivitec.android.ui.editor.ThemeLoader;
import name.mivitec.android.ui.tree.ThemedTreeAdapter;
import name.mivitec.android.ui.tree.TreeController;
import name.mivitec.clang.BlockListener;
import name.mivitec.clang.DiagnosticListener;
import name.mivitec.clang.HighlightListener;
import name.mivitec.clang.ParseListener;
import name.mivitec.clang.SmartEngine;
import name.mivitec.clang.dto.diag.Diagnostic;
import name.mivitec.clang.dto.index.Entity;
import name.mivitec.clang.highlight.HighlightStyler;
import name.mivitec.fs.DropboxFileSystemFactory;
import name.mivitec.fs.GoogleDriveFileSystemFactory;
import name.mivitec.fs.IFileSystemFactory;
import name.mivitec.fs.JavaFileSystemFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, RecentHelper.HistoryListener,
        TypeTextDialogListener {

    /**
     * Combines Runnable with Serializable so an action can be stored where a Serializable is
     * required.
     */
    public static abstract class SerializableRunnable implements Serializable, Runnable {
    }

    private class ViewAnchor {
        View v;
        Point point;

        public ViewAnchor(View v, Point point) {
            this.v = v;
            this.point = point;
        }
    }

    private class EditorChangeListener extends Rule {

        private EditorResetListener delegate = new EditorResetListener();

        @Override
        public boolean matches(int location, Editable content, int charCount) {
            // Always true, so every edit reaches onInput.
            return true;
        }

        @Override
        public boolean onInput(int location, Editable content, int charCount) {
            // The completion popup sees the inserted text before the engine update is requested.
            if (hasCompletionPopup()) {
                onTextInserted(content, charCount);
            }
            // Returns the delegate's result, which is always true.
            return delegate.onInput(location, content, charCount);
        }
    }

    private class EditorResetListener extends Rule {

        @Override
        public boolean matches(int location, Editable content, int charCount) {
            // Always true, so every edit requests an engine update.
            return true;
        }

        @Override
        public boolean onInput(int location, Editable content, int charCount) {
            // The cast selects the Runnable overload of requestUpdate. Every edit schedules an
            // engine update with no completion callback.
            engine.requestUpdate((Runnable) null);
            return true;
        }
    }

    private static final String[] SOURCE_EXTENSIONS = new String[]{"c", "cpp"};
    private static FeatureGuard dropboxFeatureGuard = new FeatureGuard(Feature.DROPBOX);
    private static FeatureGuard googleDriveFeatureGuard = new FeatureGuard(Feature.GOOGLE_DRIVE);

    private View emptyView;
    private ListView diagnosticsList;
    private ThemedListAdapter diagnosticsAdapter;
    private View editorSection;
    private ListView analyzeList;
    private ThemedListAdapter analysisAdapter;
    private ProgressBar progressBar;
    private TextView statusText;
    private EditText searchEditText;
    private ViewGroup editorContainer;
    private KeyboardView keyboardView;
    private RecentHelper recentHelper;
    private ViewAnchor popupAnchor;
    private TutorialCodeAdapter lessonSourceAdapter;
    private TutorialCode currentTutorialCode;
    private IProject project;
    private ActivityInstallListener installChecker;
    private boolean needCreateMenu;
    private Bundle savedState;
    private View sidePanel;
    private View editorPanel;
    private View bottomPanel;
    private IFileSystemFactory dropboxFileSystem;
    private InstallServiceConnection installServiceConnection;
    private ResizableLinearLayout leftResizable;
    private ResizableLinearLayout bottomResizableLayout;
    private TitlePageIndicator pageIndicator;
    private ViewPager pager;
    private WebView webView;
    private int selectedPage;
    private ViewGroup toolbarContainer;
    private Spinner spinner;
    private CodeEditText editor;
    private TreeViewList navigatorTree;
    private TreeController entityTreeAdapter;
    private ThemedTreeAdapter navigatorModel;
    private TreeViewList treeView;
    private ProjectTreeManager projectState;
    private TutorialTreeAdapter projectAdapter;
    private TitlePageIndicator bottomPageIndicator;
    private ImageView bottomToggleButton;
    private ViewPager bottomPager;
    private View contentView;
    private TreeStateManager<Entity> entityTreeState = null;

    /**
     * Engine for analysis and highlighting
     */
    private EditorEngine engine = new EditorEngine();
    private Handler uiHandler = new Handler();
    private Runnable pendingRefreshTask = new Runnable() {
        @Override
        public void run() {
            // This is a no-op unless tiny keyboard mode is on. It is posted three times from
            // onCreate.
            if (tinyKeyboardMode) setTinyKeyboardVisible(tinyKeyboardMode);
        }
    };

    /**
     * Is engine stopped or not
     */
    private boolean dirty = false;

    /**
     * will be executed after InstallService complete (onFinished of InstallServiceListener)
     */
    private Runnable pendingTask = null;

    private Runnable applySettingsTask = new Runnable() {
        @Override
        public void run() {
            applyEditorSettings(true);
            updateToolbar();
            updateKeyboard();
        }
    };
    private boolean bottomPanelCollapsed = false;
    private boolean tinyKeyboardMode = false;
    private int highlightDelay = 10;
    private HighlightStyler clangCache = new HighlightStyler();
    private List<Diagnostic> diagnostics = new ArrayList<>();
    private EditorState editorState = new EditorState();
    private Runnable openTutorialCodeTask = new Runnable() {
        @Override
        public void run() {
            openTutorialCode(currentTutorialCode);
        }
    };
    String[] months = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};
    private IProgressDialogFactory progressDialogFactory = new ProgressDialogFactory();
    private CompileServiceConnection compileConnection = new CompileServiceConnection(compileListener);
    private AnalyzeServiceConnection analyzeConnection = new AnalyzeServiceConnection(analyzeListener);
    private IFileSystemFactory fileSystemFactory = new JavaFileSystemFactory();
    private IFileSystemFactory googleDriveFileSystem = new GoogleDriveFileSystemFactory();

    private static int navigationCounter = 1;
    /**
     * Request codes come from this counter in declaration order: CREATE_PROJECT=1, SAVE_FILE=2,
     * DROPBOX_AUTH=3, ADDONS=4, IMPORT=5, ABOUT=6. Inserting or reordering a line renumbers every
     * code after it.
     */
    private static final int REQUEST_CREATE_PROJECT = navigationCounter++;
    private static final int REQUEST_SAVE_FILE = navigationCounter++;
    private static final int REQUEST_DROPBOX_AUTH = navigationCounter++;
    private static final int REQUEST_ADDONS = navigationCounter++;
    private static final int REQUEST_IMPORT = navigationCounter++;
    private static final int REQUEST_ABOUT = navigationCounter++;

    private int actionsGroupId = 5;

    private int staticAnalysisCounter = 0;

    private SerializableRunnable installAction = new SerializableRunnable() {
        @Override
        public void run() {
            ensureDropbox();
        }
    };

    private SerializableRunnable compileAction2 = new SerializableRunnable() {
        @Override
        public void run() {
            ensureGoogleDrive();
        }
    };

    private SerializableRunnable buildAction = new SerializableRunnable() {
        @Override
        public void run() {
            resumeAfterDropboxInit();
        }
    };

    private SerializableRunnable googleDriveRunnable = new SerializableRunnable() {
        @Override
        public void run() {
            resumeAfterGoogleDriveInit();
        }
    };

    private SerializableRunnable staticAnalysisAction = new SerializableRunnable() {
        @Override
        public void run() {
            if (App.getInstance().getPremiumFeature().isPurchased(Feature.STATIC_ANALYSIS)) {
                createProject();
            } else {
                // without the purchase the first two runs still go through
                if (++staticAnalysisCounter > 2) {
                    showStaticAnalysisFeature();
                    Toast.makeText(MainActivity.this, R.string.purchase_static_analysis, Toast.LENGTH_LONG).show();
                } else {
                    createProject();
                }
            }
        }
    };

    private void updateBanner() {
        try {
            // The || short-circuits, so a launch is counted only when the banner removal is not
            // purchased. Any failure, including one from billing, falls through to showing ads.
            if (App.getInstance().getPremiumFeature().isPurchased(Feature.REMOVE_BANNER) || shouldShowBanner(this, true)) {
                editorContainer.setVisibility(View.GONE);
            } else {
                showAds();
            }
        } catch (Throwable ex) {
            showAds();
        }
    }

    /**
     * Returns true while the evaluation launches without a banner are not used up,
     * optionally counting the current launch
     */
    public static boolean shouldShowBanner(Activity activity, boolean countLaunch) {
        // The count is read before it is incremented, so the value returned describes launches
        // before this one. With the limit of 5, counted calls one to five return true and the
        // sixth and later return false.
        SharedPreferences prefs = SettingsActivity.getAppPreferences(activity);
        int launches = prefs.getInt("EVALUATION_NO_BANNER_LAUNCHES", 0);
        boolean shouldBeShown = launches < defaultLimit;

        if (countLaunch) {
            launches++;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("EVALUATION_NO_BANNER_LAUNCHES", launches);
            editor.commit();
        }

        return shouldBeShown;
    }

    /**
     * Used at runtime only, so declaring it after shouldShowBanner does not matter. It is the
     * number of launches that shouldShowBanner reports as true.
     */
    private static int defaultLimit = 5;

    private void loadThemeFile(String filename) {
        ThemeLoader loader = new ThemeLoader();
        try {
            File file = new File(filename);
            // A missing file only shows a toast and leaves the current theme in place. Any failure
            // while loading is reported with its message.
            if (!file.exists()) {
                Toast.makeText(this, R.string.Theme_file_absent, Toast.LENGTH_LONG).show();
            } else {
                Theme theme = loader.load(file);
                applyTheme(theme, true);
            }
        } catch (Throwable ex) {
            Toast.makeText(this, getString(R.string.Theme_failed_load) + " " + ex.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void applyTheme(Theme th, boolean tutorial) {
        editor.setTheme(th);
        editor.rehighlight();
        editor.invalidate();
        if (lessonSourceAdapter != null) {
            lessonSourceAdapter.setTheme(th);
            lessonSourceAdapter.notifyDataSetChanged();
        }
        // The theme is set on each adapter before rebuild() and notifyDataSetChanged(), so the
        // rebuilt rows pick up the new colors.
        navigatorModel.setTheme(th);
        entityTreeAdapter.rebuild();
        navigatorModel.notifyDataSetChanged();
        navigatorTree.invalidate();
        navigatorTree.setBackgroundColor(th.getBackgroundColor());
        if (pageIndicator != null) {
            pageIndicator.setBackgroundColor(th.getBackgroundColor());
            pageIndicator.setTextColor(th.getTextColor());
            pageIndicator.setSelectedColor(th.getTextColor());
            pageIndicator.invalidate();
        }

        editorContainer.setBackgroundColor(th.getBackgroundColor());

        if (bottomPageIndicator != null) {
            bottomPageIndicator.setBackgroundColor(th.getBackgroundColor());
            bottomPageIndicator.setTextColor(th.getTextColor());
            bottomPageIndicator.setSelectedColor(th.getTextColor());
            bottomPageIndicator.invalidate();
        }

        projectAdapter.setTheme(th);
        projectState.rebuild();
        projectAdapter.notifyDataSetChanged();
        treeView.invalidate();
        treeView.setBackgroundColor(th.getBackgroundColor());

        // The tutorial section is reopened only after the web view background is set, so it
        // redraws on the new color.
        if (tutorial) {
            webView.setBackgroundColor(th.getBackgroundColor());
            if (project instanceof TutorialProject) {
                TutorialSection section = ((TutorialProject) project).getCurrentSection();
                if (section != null) {
                    openTutorialSection(section);
                }
            }
        }

        bottomToggleButton.setBackgroundColor(th.getBackgroundColor());
        diagnosticsAdapter.setTheme(th);
        diagnosticsList.setBackgroundColor(th.getBackgroundColor());
        diagnosticsAdapter.notifyDataSetChanged();

        contentView.setBackgroundColor(th.getBackgroundColor());
        leftResizable.setBackgroundColor(th.getBackgroundColor());

        int separatorColor = th.getGutterLineColor();
        // Keeps the gutter line's RGB but forces alpha to 75 of 255, about 29 percent opacity. For
        // example 0xFF808080 becomes 0x4B808080. The same translucent color is reused for
        // emptyView, the left separator and editorSection.
        int separatorColorAlpha = Color.argb(75, Color.red(separatorColor), Color.green(separatorColor),
                Color.blue(separatorColor));
        emptyView.setBackgroundColor(separatorColorAlpha);
        leftResizable.setSeparator(leftResizable.createSeparatorDrawable(separatorColorAlpha),
                (BitmapDrawable) getResources().getDrawable(R.drawable.separator_hl));

        diagnosticsList.setBackgroundColor(th.getBackgroundColor());
        if (bottomResizableLayout != null) {
            // Unlike the left separator, the bottom one uses the gutter line color with its alpha
            // unchanged.
            bottomResizableLayout.setSeparator(bottomResizableLayout.createSeparatorDrawable(th.getGutterLineColor()),
                    (BitmapDrawable) getResources().getDrawable(R.drawable.separator_hl));
        }

        analysisAdapter.setTheme(th);
        analysisAdapter.notifyDataSetChanged();
        editorSection.setBackgroundColor(separatorColorAlpha);
        analyzeList.setBackgroundColor(th.getBackgroundColor());
        statusText.setBackgroundColor(th.getBackgroundColor());
        statusText.setTextColor(th.getTextColor());
        progressBar.setBackgroundColor(th.getBackgroundColor());
        searchEditText.setBackgroundColor(th.getBackgroundColor());
        searchEditText.setTextColor(th.getGutterTextColor());

        if (clangCache != null) {
            clangCache.setTheme(th);
        }
        keyboardView.setBgColor(th.getBackgroundColor());
    }

    private void loadSavedTheme(final boolean tutorial) {
        SharedPreferences prefs = SettingsActivity.getAppPreferences(this);
        // A missing theme filename means the default theme is applied directly, without the trial
        // check.
        String filename = prefs.getString(SettingsActivity.themeFilenameKey, null);
        if (filename == null) {
            applyTheme(new DefaultTheme(), tutorial);
        } else {
            SettingsActivity.applyThemeWithTrial(filename, this, new SettingsActivity.ThemeSelectionListener() {
                @Override
                public void onThemeFileSelected(String theme) {
                    loadThemeFile(theme);
                }

                @Override
                public void onUseDefaultTheme() {
                    applyTheme(new DefaultTheme(), tutorial);
                }
            }, true);
        }
    }

    private static Logger log = LoggerFactory.getLogger("CppDroid");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dropboxFileSystem = new DropboxFileSystemFactory(getString(R.string.myDropbox));
        loadAccessToken();

        // permitAll turns off StrictMode checks for this thread, so disk or network work on the
        // main thread is not flagged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        setContentView(R.layout.main_activity);

        installChecker = new ActivityInstallListener(this, true, R.string.Init_error_no_internet_critical) {
            @Override
            public void onStarted() {
                super.onStarted();
                showEditorSidePage();
            }

            @Override
            public void onFinished(int statusCode) {
                super.onFinished(statusCode);
                try {
                    updateInclusions();
                    // The clang path is set again here because the SDK directory is only known to
                    // be populated once installation has finished.
                    engine.getOptions().setClang_path(App.getInstance().getSdkDir());

                    initSdk();
                    promptNewProject(true);
                    needCreateMenu = true;
                    scheduleDelayedRefresh();

                    // A queued task replaces the version check for this install run. It is cleared
                    // after running, so it runs only once.
                    if (pendingTask == null) {
                        checkVersionUpgrade();
                    } else {
                        pendingTask.run();
                        pendingTask = null;
                    }
                } catch (Throwable th) {
                    logger.error("onFinished() error", th);
                }
            }
        };
        installServiceConnection = new InstallServiceConnection(installChecker);

        List<IFileSystemFactory> fileSystems = new LinkedList<IFileSystemFactory>();
        fileSystems.add(fileSystemFactory);
        fileSystems.add(dropboxFileSystem);
        fileSystems.add(googleDriveFileSystem);

        SharedPreferences recentPrefs = getSharedPreferences("RECENT", 0);
        recentHelper = new RecentHelper(this, recentPrefs, fileSystems);
        try {
            recentHelper.loadHistory();
        } catch (Exception ex) {
            Toast.makeText(this, R.string.recent_load_failed, Toast.LENGTH_LONG).show();
            log.error("failed to load recent menu", ex);
        }

        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        bindMainViews();

        initTopSections();

        initAds();

        updateTitle();

        FeatureManager pfm = App.getInstance().getPremiumFeature();
        // If billing is not ready, the banner decision waits for userIdListener. updateBanner is
        // called directly only when billing is already ready.
        if (!pfm.getBillingHelper().isReady()) {
            pfm.getBillingHelper().addListener(userIdListener);
            pfm.getBillingHelper().init(this);
        } else {
            updateBanner();
        }

        // Any missing install, or an SDK that fails to initialize, goes through the install
        // service. Its onFinished then does initSdk and the new-project prompt.
        if (!InstallService.isAllInstalled()) {
            startInstallService();
        } else {
            boolean sdkInit = initSdk();
            if (!sdkInit) {
                startInstallService();
            } else {
                checkVersionUpgrade();

                if (project == null) {
                    promptNewProject(true);
                } else {
                    updateTitle();
                    updateTabTitles();
                }
            }
        }

        setTinyKeyboardVisible(tinyKeyboardMode);

        // Editor text, project UI and a reparse are restored only when a project is present after
        // the steps above.
        if (project != null) {
            leftResizable.setVisibility(View.VISIBLE);
            updateTabBar();
            loadEditorText();
            showProjectUi();
            engine.reparse();
        }

        setProgressBarIndeterminateVisibility(Boolean.FALSE);

        registerPreferences(savedInstanceState != null);

        if (bottomPanelCollapsed) {
            collapseBottomPanel(false);
        }

        // The same task is scheduled at 300, 500 and 800 ms after creation, so the tiny keyboard
        // state is applied again after each delay.
        uiHandler.postDelayed(pendingRefreshTask, 300L);
        uiHandler.postDelayed(pendingRefreshTask, 500L);
        uiHandler.postDelayed(pendingRefreshTask, 800L);

        // Registered last in onCreate and unregistered in onDestroy, so the pair stays balanced.
        compileConnection.register();
        analyzeConnection.register();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        compileConnection.unregister();
        analyzeConnection.unregister();
        SettingsActivity.getAppPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        App.getInstance().getPremiumFeature().release();
        recentHelper.close();
        // The casts pick each setListener overload. Clearing the engine and editor listeners
        // before stopping keeps later engine callbacks from reaching this activity.
        engine.setListener((BlockListener) null);
        engine.setListener((HighlightListener) null);
        engine.setListener((ParseListener) null);
        engine.setListener((DiagnosticListener) null);
        editor.setChangeListener(null);
        editor.setSelChangeListener(null);
        // The engine is stopped only while dirty is false.
        if (!dirty) {
            engine.stop();
        }
    }

    private void initEngine() {
        engine.getOptions().setClang_path(App.getInstance().getSdkDir());
        engine.setDelay(10);
        initCompilerArguments();
        // Inclusions and the inclusion mode are set only on the first initialization. Later calls
        // keep the engine's existing settings.
        if (!engine.isInitialized()) {
            updateInclusions();
            engine.getOptions().setInclusionMode(SmartEngine.InclusionMode.PARSE_FROM_SCRATCH_IF_INCLUDED_FILES_CHANGED);
        }
        // The styler gets the editor's theme before the engine starts producing highlights.
        // start() comes last, after every listener and the highlighter are attached.
        clangCache.setTheme(editor.getTheme());
        editor.setSelChangeListener(engine);
        engine.setListener(highlightCallback);
        engine.setListener(diagnosticsCallback);
        engine.setListener(indexCallback);
        editor.setHighlighter(engine);
        engine.setListener(blockCallback);
        engine.start();
    }

    private void initCompilerArguments() {
        List<String> arguments = new ArrayList<>();
        // -c compiles only, and -x c++ parses every file as C++ whatever its extension. -g0 and
        // -O0 turn off debug info and optimization. All warnings are enabled except missing
        // prototypes and declarations, and the IDE macro is defined.
        arguments.addAll(Arrays.asList(new String[]{"-c", "-x", "c++", "-g0", "-O0", "-Weverything", "-Wall", "-Wextra",
                "-Wno-missing-prototypes", "-Wno-missing-declarations", "-DIDE=CppDroid"}));
        engine.getOptions().setCmdLineArguments(arguments);
    }

    private void updateInclusions() {
        if (App.getInstance().getInstalledRepository() != null) {
            engine.getOptions().setInclusions(
                    App.getInstance().getInstalledRepository().getInclusions(App.getInstance().getInstallDir()));
        }
        // When a project exists, its build options replace the repository inclusions set above and
        // also set link paths and libraries. If building the options fails, only a log entry is
        // written.
        if (project != null) {
            BuildOptionsBuilder builder = new BuildOptionsBuilder();
            try {
                BuildOptions options = builder.build(project);
                engine.getOptions().setInclusions(options.getCompileOptions().getIncludePaths());
                engine.getOptions().setLinkInclusions(options.getLinkOptions().getLinkPaths());
                engine.getOptions().setLinkLibraries(options.getLinkOptions().getLinkLibraries());
            } catch (Exception ex) {
                log.error("Failed to build buildOptions for smart engine", ex);
            }
        } else {
            // With no project, all three lists are cleared.
            engine.getOptions().setInclusions(null);
            engine.getOptions().setLinkInclusions(null);
            engine.getOptions().setLinkLibraries(null);
        }
    }

    private String getVersionName() {
        String version = "";
        // Stays "" if the package lookup fails.
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return version;
    }

    private void checkVersionUpgrade() {
        SharedPreferences prefs = SettingsActivity.getAppPreferences(this);
        String version = getVersionName();
        String savedVersion = prefs.getString("VERSION", "");
        // An empty saved version means there was no earlier record, so no dialog is shown. The
        // dialog appears only when a recorded version differs from the current one.
        if (!savedVersion.equals("") && !savedVersion.equals(version)) {
            // Only an upgrade landing on exactly "2.3" reinstalls the core modules.
            if (version.equals("2.3")) {
                reinstallModules();
            }
            showUpdatedDialog(version);
        }
        // The current version is always stored. commit() writes synchronously, before
        // checkModulesUpdate starts.
        prefs.edit().putString("VERSION", version).commit();
        checkModulesUpdate();
    }

    private void reinstallModules() {
        startService(new Intent(this, InstallService.class));
        installServiceConnection.install(Modules.getCoreModules());
    }

    private void checkModulesUpdate() {
        // The repository is loaded on a background thread. Any dialog is posted back through
        // runOnUiThread in offerModulesUpdate.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RepositoryLoader loader = new RepositoryLoader();
                try {
                    // Both progress listeners are empty, so no progress is reported.
                    Repository repository = loader.load(new Downloader.ProgressListener() {
                        @Override
                        public void onProgress(long done, long total, int percent) {
                        }
                    }, new Unzipper.ProgressListener() {
                        @Override
                        public void onProgress(int done, int total) {
                        }
                    });
                    // An update is offered only if updates are not suppressed, both versions are
                    // present, and the server version is strictly greater. For example, 7 against
                    // 6 offers an update, while 6 against 6 does not.
                    if (!App.getInstance().isModulesUpdateSuppressed() && repository.getVersion() != null
                            && App.getInstance().getInstalledRepository().getVersion() != null
                            && repository.getVersion().intValue() > App.getInstance().getInstalledRepository()
                                    .getVersion().intValue()) {
                        offerModulesUpdate(repository);
                    } else {
                        log.warn("No add-ons update available");
                    }
                } catch (Exception ex) {
                    log.warn("Failed to get server repository version", ex);
                }
            }
        }).start();
    }

    private void offerModulesUpdate(final Repository repository) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The dialog is posted asynchronously, so the activity may already be
                    // finishing. A BadTokenException from a window that has gone away is ignored.
                    if (!isFinishing()) {
                        new AlertDialog.Builder(MainActivity.this, R.style.AppThemeDialog)
                                .setTitle(R.string.Modules_update_header)
                                .setMessage(R.string.Modules_update_message)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        updateModules(repository);
                                    }
                                }).setNegativeButton(R.string.no, null).create().show();
                    }
                } catch (WindowManager.BadTokenException ex) {
                }
            }
        });
    }

    private void showUpdatedDialog(String version) {
        String message = MessageFormat.format(getString(R.string.updatedTo), version);
        new AlertDialog.Builder(this, R.style.AppThemeDialog)
                .setTitle(R.string.updatedTitle).setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openReleaseNotes();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
    }

    private void openReleaseNotes() {
        BrowserHelper.openUrl(this, "https://www.ide-site.example/p/releases.html");
    }

}
