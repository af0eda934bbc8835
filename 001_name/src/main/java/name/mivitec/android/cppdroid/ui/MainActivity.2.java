package name.mivitec.android.cppdroid.ui;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.viewpagerindicator.TitlePageIndicator;
import java.io.Serializable;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.core.IProject;
import name.mivitec.android.cppdroid.core.SourceProject;
import name.mivitec.android.cppdroid.core.TutorialProject;
import name.mivitec.android.cppdroid.core.TutorialSection;
import name.mivitec.android.cppdroid.core.TutorialTreeAdapter;
import name.mivitec.android.cppdroid.engine.SmartEngineManager;
import name.mivitec.android.cppdroid.feature.Feature;
import name.mivitec.android.cppdroid.helper.RecentHelper;
import name.mivitec.android.cppdroid.init.InstallService;
import name.mivitec.android.cppdroid.init.InstallServiceConnection;
import name.mivitec.android.cppdroid.module.ModuleCatalog;
import name.mivitec.android.keyboard.KeyboardView;
import name.mivitec.android.ui.ResizableLinearLayout;
import name.mivitec.android.ui.adapter.CodeCompleteAdapter;
import name.mivitec.android.ui.adapter.DiagnosticAdapter;
import name.mivitec.android.ui.dialog.TypeTextDialogListener;
import name.mivitec.android.ui.editor.CodeEditText;
import name.mivitec.android.ui.editor.Rule;
import name.mivitec.clang.SmartEngine;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.FileSystemException;
import name.mivitec.fs.IFileSystemFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, RecentHelper.HistoryListener, TypeTextDialogListener {

    private static Logger log = LoggerFactory.getLogger("CppDroid");

    private static final int REQUEST_ABOUT = 1;

    /**
     * An action that is both Runnable and Serializable, so it can be kept in a Serializable field
     * such as pendingAction.
     */
    public abstract static class SerializableRunnable implements Serializable, Runnable {

    }

    private View cursorPanel;
    private TitlePageIndicator pageIndicator;
    private ViewPager viewPager;
    private WebView webView;
    private ViewGroup editorContainer;
    private Spinner codeSnippetSpinner;
    private CodeEditText editor;

    private View emptyView;
    private ListView diagnosticsList;
    private DiagnosticAdapter diagnosticsAdapter;
    private View diagnosticsPanel;
    private View editorSection;
    private ListView analyzeList;
    private View analysisView;
    private ProgressBar progressBar;
    private TextView statusText;
    private EditText searchEditText;
    private TreeViewList navigatorTree;
    private TreeViewList treeView;
    private TreeStateManager<TutorialSection> tutorialTreeState;
    private TutorialTreeAdapter projectAdapter;
    private TitlePageIndicator bottomPageIndicator;
    private ImageView bottomToggleButton;
    private ViewPager bottomContentPager;
    private ViewGroup container;
    private ImageView iconView;
    private KeyboardView keyboardView;
    private AdView adView;
    private TextView newButton;
    private TextView getPremiumText;
    private RecentHelper recentHelper;
    private CodeCompleteAdapter completionAdapter;

    /**
     * Position of the completion popup; a non-null popupAnchor is what onBackPressed treats as the
     * popup being open.
     */
    private class ViewAnchor {
        View view;
        Point point;

        public ViewAnchor(View view, Point point) {
            this.view = view;
            this.point = point;
        }
    }

    // Reparses the document after a key has been applied
    private class ReparseRule extends Rule {
        @Override
        public boolean before(int code, Editable text, int position) {
            return true;
        }

        @Override
        public boolean after(int code, Editable text, int position) {
            MainActivity.this.engine.reparse((Runnable) null);
            return true;
        }
    }

    // Triggers code completion, then reparses
    private class CompletionRule extends Rule {
        private ReparseRule reparseRule = new ReparseRule();

        @Override
        public boolean before(int code, Editable text, int position) {
            return true;
        }

        @Override
        public boolean after(int code, Editable text, int position) {
            if (MainActivity.this.isCodeCompletionEnabled()) {
                MainActivity.this.triggerCompletion(text, position);
            }
            return reparseRule.after(code, text, position);
        }
    }

    private ViewAnchor popupAnchor;

    private int exampleSectionsOpenings;
    private int exampleProjectOpenings = 0;
    private int staticAnalysisCounter = 0;

    private IProject project;

    private boolean needCreateMenu;
    private AdRequest adRequest;
    private Bundle savedState;
    private String compiledClassName;
    private SmartEngineManager engine = new SmartEngineManager();

    String[] months = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};

    private Handler handler = new Handler();

    private MenuItem autocompleteItem;
    private MenuItem analyzeItem;
    private MenuItem compileMenuItem;
    private MenuItem menuSave;
    private MenuItem menuOpen;
    private SubMenu moreSubMenu;
    private MenuItem premiumItem;
    private MenuItem colorThemesItem;
    private MenuItem dropboxItem;
    private MenuItem menuSearch;
    private MenuItem menuFormat;
    private MenuItem menuReplace;
    private MenuItem menuNew;
    private SubMenu recentMenu;
    private SubMenu projectMenu;
    private MenuItem closeItem;
    private MenuItem closeDeleteItem;
    private MenuItem indentItem;

    // menu group ids
    private int CODE_SETTINGS = 1;
    private int CODE_OPEN = 2;
    private int CODE_SAVE = 3;
    private int CODE_ABOUT = 4;
    private int actionsGroupId = 5;

    private boolean allowBack = false;

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            applyEditorSettings(true);
            loadEditorKeyCodes();
            loadCodeCompleteDirection();
        }
    };

    /**
     * Debounces preference changes: each change cancels the pending refresh and posts a new one
     * 500 ms out, so a burst of edits in settings leads to one reload of editor settings, key
     * codes and completion direction.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 500L);
    }

    /**
     * Registers this activity for preference changes and applies the current editor settings once;
     * later changes are picked up by the debounced refreshTask.
     */
    private void registerPreferences(boolean applyTheme) {
        SettingsActivity.getAppPreferences(this).registerOnSharedPreferenceChangeListener(this);
        applyEditorSettings(applyTheme);
    }

    /**
     * Copies editor preferences onto the editor. With nothing stored, the gutter and line numbers
     * are shown, the font is the first entry of font_family_paths at 12 sp, auto-indent is on, and
     * indentation uses a space with a count of 4.
     */
    private void applyEditorSettings(boolean applyTheme) {
        SharedPreferences settings = SettingsActivity.getAppPreferences(this);

        boolean isGutterShown = settings.getBoolean(getString(R.string.Settings_gutter_key), true);
        editor.setDrawGutter(isGutterShown);

        boolean isLnShown = settings.getBoolean(getString(R.string.Settings_ln_key), true);
        editor.setDrawLineNumbers(isLnShown);

        if (applyTheme) {
            loadSavedTheme(true);
        }

        int fontFamilyIndex = settings.getInt(SettingsActivity.fontFamilyKey, 0);
        // The stored index is used directly, so it must stay within the bounds of
        // font_family_paths or this throws.
        String fontFamilyPath = getResources().getStringArray(R.array.font_family_paths)[fontFamilyIndex];
        Typeface typeface = Typeface.createFromAsset(getAssets(), fontFamilyPath);
        editor.setTypeface(typeface);

        int fontSize = settings.getInt(SettingsActivity.fontSizeKey, 12);
        editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        boolean isAutoindentEnabled = settings.getBoolean(getString(R.string.Settings_autoindent_key), true);
        editor.setAutoIndent(isAutoindentEnabled);

        boolean isAutoindentByTab = settings.getBoolean(getString(R.string.Settings_autoindent_tab_key), false);
        editor.setIndentString(isAutoindentByTab ? "\t" : " ");

        int indentCharCount = settings.getInt(SettingsActivity.autoindentCharCountKey, 4);
        editor.setIndentCount(indentCharCount);
    }

    /**
     * Back closes an open completion popup first and does nothing else. Otherwise, while a project
     * is open and exit has not been confirmed, the user is asked before leaving.
     */
    @Override
    public void onBackPressed() {
        if (popupAnchor != null) {
            hideCompletion();
            return;
        }

        // Sets allowBack and re-enters this method, so the second pass takes the else branch,
        // closes the project and performs the real back navigation.
        final Runnable exitAction = new Runnable() {
            @Override
            public void run() {
                allowBack = true;
                onBackPressed();
            }
        };

        if (!allowBack && project != null) {
            confirmAction(getString(R.string.modified_exit_confirmation), exitAction, new Runnable() {
                @Override
                public void run() {
                    // Second-level confirmation: only "yes" runs exitAction; "no" leaves the
                    // activity as it is.
                    new AlertDialog.Builder(MainActivity.this, R.style.AppThemeDialog).setTitle(R.string.confirmation).setMessage(R.string.sure_close_exit).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitAction.run();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
                }
            });
        } else {
            closeProject();
            super.onBackPressed();
        }
    }

    /**
     * Unbinding here pairs with bind() in onResume, so the install service connection is held only
     * while the activity is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        installServiceConnection.unbind();
    }

    @Override
    public void onResume() {
        super.onResume();
        installServiceConnection.bind();

        App.getInstance().getPremiumFeature().refresh();

        // The editor can still be null here if the views have not been bound yet.
        if (editor != null) {
            editor.doHighlight2();
        }
    }

    /**
     * Recomputes item visibility on every menu preparation. A source project is any open project
     * that is not a TutorialProject.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if (needCreateMenu) {
            buildMenu(menu);
        }

        if (recentMenu != null) {
            populateRecentMenu();
        }

        boolean hasSourceProject = project != null && !(project instanceof TutorialProject);

        if (projectMenu != null) {
            projectMenu.setGroupVisible(CODE_SETTINGS, hasSourceProject);
            menu.setGroupVisible(CODE_OPEN, hasSourceProject);
            menu.setGroupVisible(CODE_ABOUT, hasSourceProject);
            menu.setGroupVisible(actionsGroupId, project != null);
            // The save group is shown only for an open tutorial project.
            menu.setGroupVisible(CODE_SAVE, project != null && !hasSourceProject);
        }

        if (closeItem != null) {
            closeItem.setVisible(project != null);
        }
        if (closeDeleteItem != null) {
            closeDeleteItem.setVisible(project != null && !(project instanceof TutorialProject) && !isInExamples());
        }
        if (indentItem != null) {
            indentItem.setVisible(project != null && !(project instanceof TutorialProject));
        }

        if (autocompleteItem != null) {
            autocompleteItem.setVisible(project != null && hasSourceProject);
        }

        if (analyzeItem != null) {
            analyzeItem.setVisible(project != null && hasSourceProject);
        }

        boolean hasFiles = project != null && project.getSourceFiles() != null && project.getSourceFiles().size() > 0;
        if (compileMenuItem != null) {
            compileMenuItem.setVisible(hasFiles);
        }
        if (menuSave != null) {
            menuSave.setVisible(hasFiles);
        }
        if (menuOpen != null) {
            menuOpen.setVisible(hasFiles);
        }
        // This overrides the actions group visibility set above: the group is shown only if at
        // least one of its items ended up visible.
        if (projectMenu != null) {
            menu.setGroupVisible(actionsGroupId, autocompleteItem.isVisible() || analyzeItem.isVisible() || compileMenuItem.isVisible() || menuSave.isVisible() || menuOpen.isVisible());
        }

        // Counts the upgrade items still shown. Each item below is visible only while the feature
        // checked next to it is absent, and the "more" submenu is hidden once the count stays 0.
        int proVersionItemCount = 0;

        if (colorThemesItem != null) {
            boolean bannerRemoved = App.getInstance().getPremiumFeature().hasFeature(Feature.REMOVE_BANNER);
            colorThemesItem.setVisible(!bannerRemoved);

            if (!bannerRemoved) {
                proVersionItemCount++;
            }
        }

        if (dropboxItem != null) {
            boolean colorThemesAvailable = App.getInstance().getPremiumFeature().hasFeature(Feature.COLOR_THEMES);
            dropboxItem.setVisible(!colorThemesAvailable);

            if (!colorThemesAvailable) {
                proVersionItemCount++;
            }
        }

        if (premiumItem != null) {
            boolean premiumAvailable = App.getInstance().getPremiumFeature().hasFeature(Feature.PREMIUM);
            premiumItem.setVisible(!premiumAvailable);
            if (!premiumAvailable) {
                proVersionItemCount++;
            }
        }

        if (menuFormat != null) {
            boolean tutorialAvailable = App.getInstance().getPremiumFeature().hasFeature(Feature.TUTORIALS);
            menuFormat.setVisible(!tutorialAvailable);
            if (!tutorialAvailable) {
                proVersionItemCount++;
            }
        }

        if (menuSearch != null) {
            boolean dropboxAvailable = App.getInstance().getPremiumFeature().hasFeature(Feature.DROPBOX);
            menuSearch.setVisible(!dropboxAvailable);
            if (!dropboxAvailable) {
                proVersionItemCount++;
            }
        }

        if (menuReplace != null) {
            boolean staticAnalysisAvailable = App.getInstance().getPremiumFeature().hasFeature(Feature.STATIC_ANALYSIS);
            menuReplace.setVisible(!staticAnalysisAvailable);
            if (!staticAnalysisAvailable) {
                proVersionItemCount++;
            }
        }

        if (menuNew != null) {
            boolean kbAvailable = App.getInstance().getPremiumFeature().hasFeature(Feature.TINY_KEYBOARD);
            menuNew.setVisible(!kbAvailable);
            if (!kbAvailable) {
                proVersionItemCount++;
            }
        }

        if (moreSubMenu != null) {
            moreSubMenu.getItem().setVisible(proVersionItemCount > 0 ? true : false);
        }

        return true;
    }

    /**
     * A file system failure while listing recent projects is reported with a toast and does not
     * propagate to menu preparation.
     */
    private void populateRecentMenu() {
        try {
            recentHelper.populateMenu(recentMenu);
        } catch (FileSystemException e) {
            Toast.makeText(this, R.string.recent_populate_failed, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * The service is started explicitly, not just bound, so it keeps running across the unbind in
     * onPause.
     */
    private void startInstallService() {
        startService(new Intent(this, InstallService.class));
        installServiceConnection.requestInstall(ModuleCatalog.createInstallJob());
    }

    private InstallServiceConnection installServiceConnection;

    /**
     * Loads a new ad and schedules the next refresh; adRefreshRunnable calls back here, so ads
     * reload every 15 seconds while the handler keeps running it.
     */
    private void refreshAds() {
        loadAd();
        scheduleAdRefresh();
    }

    private Runnable adRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshAds();
        }
    };

    private void scheduleAdRefresh() {
        handler.postDelayed(adRefreshRunnable, 15000L);
    }

    private boolean bottomPanelCollapsed = false;
    private boolean tinyKeyboardMode = false;

    private SerializableRunnable pendingAction;

    private void showAds() {
        container.setVisibility(View.VISIBLE);
        refreshAds();
    }

    /**
     * Each load builds a fresh AdRequest and keeps it in adRequest.
     */
    private void loadAd() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.setGender(AdRequest.GENDER_MALE);
        adRequest = builder.build();

        adView.loadAd(adRequest);
    }

    /**
     * Restores fields saved in the state bundle. Missing boolean keys read as false and missing
     * int counters as 0.
     */
    private void restoreState(Bundle state) {
        if (state.containsKey("COMPILED_CLASSNAME")) {
            compiledClassName = state.getString("COMPILED_CLASSNAME");
        }

        bottomPanelCollapsed = state.getBoolean("BOTTOM_PANEL_IS_COLLAPSED");
        tinyKeyboardMode = state.getBoolean("TINY_KEYBOARD_MODE");

        if (state.containsKey("PROJECT")) {
            project = (SourceProject) state.getSerializable("PROJECT");
            attachChangeListeners();
        }

        needCreateMenu = state.getBoolean("NEED_CREATE_MENU");
        exampleProjectOpenings = state.getInt("EXAMPLE_PROJECTS_OPENINGS");
        exampleSectionsOpenings = state.getInt("EXAMPLE_SECTIONS_OPENINGS");
        staticAnalysisCounter = state.getInt("STATIC_ANALYSIS_COUNTER");

        if (state.containsKey("EDITOR")) {
            savedState = state.getBundle("EDITOR");
        }

        log.error("restore smart engine state");
        // The engine state must be set before the preamble is updated and data relinked; relinking
        // and selecting the current file happen only if the restored engine reports it is
        // initialised.
        engine.setState((SmartEngine.State) state.getSerializable("SMART_ENGINE"));
        engine.updatePreamble();

        log.error("linking smart engine");

        if (engine.getState2().isInit()) {
            engine.relinkData();

            if (project.getCurrentSourceFile() != null) {
                engine.setCurrentFile(project.getCurrentSourceFile());
            }
        }
        log.error("finish restore smart engine");

        allowBack = state.getBoolean("ALLOW_BACK");
    }

    /**
     * Analytics start and stop are paired with the activity's visible lifetime.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    private ResizableLinearLayout leftResizable;
    private ResizableLinearLayout bottomResizableLayout;
    private TabLayout tabLayout;
    private View contentView;
    private View navigatorSection;
    private View tutorialNavigatorSection;
    private View tutorialSection;
    private View bottomPanel;

    /**
     * Binds the views shared by both layouts, then the layout-specific ones through
     * bindContentViews.
     */
    private void bindMainViews() {
        leftResizable = (ResizableLinearLayout) findViewById(R.id.Main_rootContainer);
        bottomResizableLayout = (ResizableLinearLayout) findViewById(R.id.Main_hSplitter);
        tabLayout = (TabLayout) findViewById(R.id.Main_tabs);
        tabLayout.setOnTabSelectedListener(tabListener);

        bindContentViews();

        container = (ViewGroup) findViewById(R.id.ad_container);
        adView = (AdView) findViewById(R.id.ad);
        newButton = (TextView) findViewById(R.id.ad_remove_ads);
        getPremiumText = (TextView) findViewById(R.id.ad_get_premium);
        bottomPageIndicator = (TitlePageIndicator) findViewById(R.id.Main_bottomContentIndicator);
        bottomToggleButton = (ImageView) findViewById(R.id.Main_collapseExpandButton);
        bottomContentPager = (ViewPager) findViewById(R.id.Main_bottomContentViewPager);
        // diagnostics_section is inflated twice, giving two detached copies with the same ids;
        // each lookup is scoped to its own root, so the two lists never collide.
        contentView = getLayoutInflater().inflate(R.layout.diagnostics_section, null);
        emptyView = contentView.findViewById(R.id.Main_diagnostics_header);
        diagnosticsList = (ListView) contentView.findViewById(R.id.Main_diagnostics);

        diagnosticsPanel = getLayoutInflater().inflate(R.layout.diagnostics_section, null);
        editorSection = diagnosticsPanel.findViewById(R.id.Main_diagnostics_header);
        analyzeList = (ListView) diagnosticsPanel.findViewById(R.id.Main_diagnostics);

        analysisView = getLayoutInflater().inflate(R.layout.output_section, null);
        progressBar = (ProgressBar) analysisView.findViewById(R.id.Main_progress);
        statusText = (TextView) analysisView.findViewById(R.id.Main_status);
        searchEditText = (EditText) analysisView.findViewById(R.id.Main_output);

        iconView = (ImageView) findViewById(R.id.Main_keyboardButton);
        keyboardView = (KeyboardView) findViewById(R.id.Main_kb);
    }

    /**
     * The presence of Main_topContentIndicator selects the tabbed layout, where sections are
     * inflated separately; without it the split layout already contains every view. Both branches
     * must set bottomPanel before it is used below.
     */
    private void bindContentViews() {
        cursorPanel = findViewById(R.id.Main_topContentIndicator);

        if (cursorPanel != null) {
            inflateTabbedSections();
        } else {
            bindSplitLayoutViews();
        }

        editorContainer = (ViewGroup) bottomPanel.findViewById(R.id.Main_editorSectionContainer);
    }

    private void bindSplitLayoutViews() {
        navigatorTree = (TreeViewList) findViewById(R.id.Main_navigator);
        treeView = (TreeViewList) findViewById(R.id.Main_tutorialNavigator);
        tutorialSection = findViewById(R.id.Main_tutorialSection);
        webView = (WebView) findViewById(R.id.Main_webView);
        bottomPanel = findViewById(R.id.Main_editorSection);
        codeSnippetSpinner = (Spinner) findViewById(R.id.Main_codeSnippetSpinner);
        editor = (CodeEditText) findViewById(R.id.Main_editor);
    }

    /**
     * Sections are inflated with no parent, so they are not attached to the window by this method.
     */
    private void inflateTabbedSections() {
        pageIndicator = (TitlePageIndicator) cursorPanel;
        viewPager = (ViewPager) findViewById(R.id.Main_topContentViewPager);

        navigatorSection = getLayoutInflater().inflate(R.layout.navigator_section, null);
        navigatorTree = (TreeViewList) navigatorSection.findViewById(R.id.Main_navigator);

        tutorialNavigatorSection = getLayoutInflater().inflate(R.layout.tutorial_navigator_section, null);
        treeView = (TreeViewList) tutorialNavigatorSection.findViewById(R.id.Main_tutorialNavigator);

        tutorialSection = getLayoutInflater().inflate(R.layout.tutorial_section, null);
        webView = (WebView) tutorialSection.findViewById(R.id.Main_webView);

        bottomPanel = getLayoutInflater().inflate(R.layout.editor_section, null);
        codeSnippetSpinner = (Spinner) bottomPanel.findViewById(R.id.Main_codeSnippetSpinner);
        editor = (CodeEditText) bottomPanel.findViewById(R.id.Main_editor);
    }

    /**
     * After confirmation the current project is closed before the recent one is opened. The
     * follow-up passed along repeats the same open with no follow-up of its own, so it can only
     * chain once. Returns true to consume the click.
     */
    @Override
    public boolean onHistoryItemClick(MenuItem item, final RecentHelper.HistoryItem historyItem) {
        confirmClose(new Runnable() {
            @Override
            public void run() {
                closeProject();
                openProject(new AbsolutePathId(historyItem.folderPath), historyItem.shortFilename, historyItem.fileSystemFactory, true, new SerializableRunnable() {
                    @Override
                    public void run() {
                        openProject(new AbsolutePathId(historyItem.folderPath), historyItem.shortFilename, historyItem.fileSystemFactory, true, null);
                    }
                });
            }
        });


        return true;
    }

    @Override
    public String getFactoryTitle(IFileSystemFactory factory) {
        return getFileSystemName(factory);
    }

    /**
     * A pending action runs once after sign-in and is cleared afterwards, so an action set while
     * it runs is dropped as well.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Toast.makeText(this, R.string.Google_signin_ok, Toast.LENGTH_LONG).show();
        dismissProgressDialog();

        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Toast.makeText(this, R.string.Google_signin_suspended, Toast.LENGTH_LONG).show();
    }

    /**
     * When the failure has a resolution, it is started under REQUEST_ABOUT, so its result comes
     * back through that request code; otherwise the Play services error dialog is shown.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        dismissProgressDialog();

        if (connectionResult.hasResolution()) {
            try {
                Toast.makeText(this, R.string.Google_signin_required, Toast.LENGTH_LONG).show();
                connectionResult.startResolutionForResult(this, REQUEST_ABOUT);
            } catch (IntentSender.SendIntentException e) {
            }
        } else {
            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this, 0).show();
        }
    }

    /**
     * The logo is set only when the display is wider than it is tall.
     */
    private void setupToolbar() {
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.Main_toolbar);

        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();

        if (width > height) {
            toolbar.setLogo(R.drawable.icon);
        }

        setSupportActionBar(toolbar);
    }

    private void initAds() {
        MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID));
    }
}
