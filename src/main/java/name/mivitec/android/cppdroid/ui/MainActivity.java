/*
 * Drives the main C/C++ editing screen, where one open project at a time sits in the project field
 * and almost every method reads it. Projects open, save, compile and delete on worker threads and
 * come back to the UI thread through runOnUiThread. The StubHeaderEngine gets the current file and
 * sends highlights, diagnostics, entities and block marks back through listeners, which drop
 * results for any file that is no longer current. Compiling and cppcheck analysis run in services
 * reached through connections registered in onCreate and unregistered in onDestroy. Cloud sign-in,
 * file dialogs and settings return through onActivityResult, where a deferred pendingAction
 * resumes the save or open that was interrupted.
 */
package name.mivitec.android.cppdroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.SystemClock;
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.lamerman.FileDialogActivity;
import com.lamerman.IProgressDialogFactory;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import name.mivitec.android.billing.PurchaseManager;
import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.analyze.AnalyzeOptions;
import name.mivitec.android.cppdroid.analyze.AnalyzeService;
import name.mivitec.android.cppdroid.analyze.AnalyzeServiceConnection;
import name.mivitec.android.cppdroid.analyze.CppcheckAnalyzer;
import name.mivitec.android.cppdroid.analyze.CppcheckRunner;
import name.mivitec.android.cppdroid.analyze.DiagnosticSource;
import name.mivitec.android.cppdroid.compile.BuildOptionsBuilder;
import name.mivitec.android.cppdroid.compile.CompileException;
import name.mivitec.android.cppdroid.compile.CompileListener;
import name.mivitec.android.cppdroid.compile.CompileService;
import name.mivitec.android.cppdroid.compile.CompileServiceConnection;
import name.mivitec.android.cppdroid.core.IProject;
import name.mivitec.android.cppdroid.core.ProjectOpener;
import name.mivitec.android.cppdroid.core.ProjectSettings;
import name.mivitec.android.cppdroid.core.ProjectSettingsStore;
import name.mivitec.android.cppdroid.core.SourceFile;
import name.mivitec.android.cppdroid.core.SourceProject;
import name.mivitec.android.cppdroid.core.TutorialCode;
import name.mivitec.android.cppdroid.core.TutorialLesson;
import name.mivitec.android.cppdroid.core.TutorialProject;
import name.mivitec.android.cppdroid.core.TutorialSection;
import name.mivitec.android.cppdroid.core.TutorialSectionStore;
import name.mivitec.android.cppdroid.core.TutorialTreeAdapter;
import name.mivitec.android.cppdroid.core.TutorialTreeBuilder;
import name.mivitec.android.cppdroid.core.build.BuildOptions;
import name.mivitec.android.cppdroid.engine.StubHeaderEngine;
import name.mivitec.android.cppdroid.feature.Feature;
import name.mivitec.android.cppdroid.feature.FeatureLaunchCounter;
import name.mivitec.android.cppdroid.feature.FeatureManager;
import name.mivitec.android.cppdroid.helper.ExamplesMenuHelper;
import name.mivitec.android.cppdroid.helper.ProcessorCounter;
import name.mivitec.android.cppdroid.helper.RecentHelper;
import name.mivitec.android.cppdroid.init.ActivityInstallListener;
import name.mivitec.android.cppdroid.init.FileDownloader;
import name.mivitec.android.cppdroid.init.InstallService;
import name.mivitec.android.cppdroid.init.InstallServiceConnection;
import name.mivitec.android.cppdroid.init.RepositoryLoader;
import name.mivitec.android.cppdroid.module.Demo;
import name.mivitec.android.cppdroid.module.LearnModule;
import name.mivitec.android.cppdroid.module.Module;
import name.mivitec.android.cppdroid.module.ModuleCatalog;
import name.mivitec.android.cppdroid.module.Repository;
import name.mivitec.android.cppdroid.module.Tutorial;
import name.mivitec.android.cppdroid.module.TutorialCodeAdapter;
import name.mivitec.android.helper.BrowserHelper;
import name.mivitec.android.helper.FileHelper;
import name.mivitec.android.helper.KeyboardHelper;
import name.mivitec.android.helper.MailHelper;
import name.mivitec.android.helper.StreamCopier;
import name.mivitec.android.helper.ZipHelper;
import name.mivitec.android.keyboard.EditTextKeySender;
import name.mivitec.android.keyboard.KeyboardView;
import name.mivitec.android.keyboard.gesture.AndroidGestureDetector;
import name.mivitec.android.keyboard.layout.KeyboardLayouts;
import name.mivitec.android.keyboard.layout2.KeyboardLayoutSet;
import name.mivitec.android.ui.ResizableLinearLayout;
import name.mivitec.android.ui.adapter.CodeCompleteAdapter;
import name.mivitec.android.ui.adapter.CodeCompleteItem;
import name.mivitec.android.ui.adapter.DiagnosticAdapter;
import name.mivitec.android.ui.adapter.TabPagerAdapter;
import name.mivitec.android.ui.dialog.TypeTextDialogFragment;
import name.mivitec.android.ui.dialog.TypeTextDialogListener;
import name.mivitec.android.ui.editor.CharRule;
import name.mivitec.android.ui.editor.CodeEditText;
import name.mivitec.android.ui.editor.DefaultTheme;
import name.mivitec.android.ui.editor.HighlightToken;
import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.android.ui.editor.IndexedText;
import name.mivitec.android.ui.editor.Rule;
import name.mivitec.android.ui.editor.SuffixRule;
import name.mivitec.android.ui.editor.Theme;
import name.mivitec.android.ui.editor.ThemeLoader;
import name.mivitec.android.ui.editor.TriggerRule;
import name.mivitec.android.ui.tree.EntityTreeAdapter;
import name.mivitec.android.ui.tree.TreeBuildConfiguration;
import name.mivitec.android.ui.tree.TreeBuilder;
import name.mivitec.clang.BlockListener;
import name.mivitec.clang.DiagnosticListener;
import name.mivitec.clang.Document;
import name.mivitec.clang.EntityListener;
import name.mivitec.clang.HighlightListener;
import name.mivitec.clang.OpenCloseMap;
import name.mivitec.clang.SmartEngine;
import name.mivitec.clang.completion.CompletionFilter;
import name.mivitec.clang.completion.CompletionFormatter;
import name.mivitec.clang.dto.complete.CompletionChunk;
import name.mivitec.clang.dto.complete.CompletionResult;
import name.mivitec.clang.dto.diag.Diagnostic;
import name.mivitec.clang.dto.diag.Fix;
import name.mivitec.clang.dto.index.Entity;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.ChildPathId;
import name.mivitec.fs.DropboxFileSystemFactory;
import name.mivitec.fs.FileContent;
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

import pl.polidea.treeview.InMemoryTreeStateManager;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, RecentHelper.HistoryListener,
        TypeTextDialogListener {

    /**
     * Runnables that are also Serializable. They serve as the deferred actions kept in
     * pendingAction and passed to openProject, saveProject and the open-dialog flow, so one step
     * can continue after sign-in or a file dialog returns.
     */
    public static abstract class SerializableRunnable implements Serializable, Runnable {
    }

    /**
     * Catch-all editor rule that loadEditorKeyCodes adds after the trigger rules. It matches every
     * input, refilters an open completion popup by the text typed since completion began, and then
     * hands each input to EditorResetListener.
     */
    private class EditorChangeListener extends Rule {

        private EditorResetListener delegate = new EditorResetListener();

        /**
         * Matching unconditionally lets this rule see every keystroke and deletion the editor
         * reports, whichever characters were involved.
         */
        @Override
        public boolean matches(int location, Editable content, int charCount) {
            return true;
        }

        @Override
        public boolean onInput(int location, Editable content, int charCount) {
            // Refiltering happens only while a popup is shown. The text and count are passed on so
            // onTextInserted can cut out the span typed since completion began.
            if (hasCompletionPopup()) {
                onTextInserted(content, charCount);
            }
            // Whether or not a popup was refiltered, the reset rule still runs on every input, and
            // its result is what the editor gets back.
            return delegate.onInput(location, content, charCount);
        }
    }

    /**
     * Extensions the open and save dialogs filter on, passed to FileDialogActivity through
     * fileFormatFilter as FORMAT_FILTER.
     */
    private static final String[] SOURCE_EXTENSIONS = new String[]{"c", "cpp"};

    private View diagnosticsHeader;
    private ListView diagnosticsList;
    private View analysisHeader;
    private ListView analyzeList;
    private ProgressBar progressBar;
    private TextView statusText;
    private EditText outputText;
    private ViewGroup editorContainer;
    private KeyboardView keyboardView;
    private RecentHelper recentHelper;
    private ViewAnchor popupAnchor;
    private TutorialCodeAdapter lessonSourceAdapter;
    private TutorialCode currentTutorialCode;
    /**
     * The open project, or null when none is open. openProject assigns it from a worker thread,
     * closeProject clears it, and most UI methods read it without further locking.
     */
    private IProject project;
    private ActivityInstallListener installChecker;
    /**
     * When set, the next onPrepareOptionsMenu rebuilds the whole menu. It is set after install
     * finishes, after the add-ons screen returns OK, or restored from saved state.
     */
    private boolean needCreateMenu;
    /**
     * Editor bundle taken from the saved state in restoreState and handed to the editor in
     * initEditor, after the views exist.
     */
    private Bundle savedState;
    private View sidePanel;
    private View editorPanel;
    private View editorSection;
    private IFileSystemFactory dropboxFileSystemFactory;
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
    private TreeViewList treeView;
    private TutorialTreeAdapter tutorialTreeAdapter;
    private TitlePageIndicator bottomPageIndicator;
    private ImageView bottomToggleButton;
    private ViewPager bottomPager;
    private View diagnosticsSection;
    private TreeStateManager<Entity> entityTreeState = null;
    /**
     * Created with the activity, so its delayed tasks run on the UI thread. It posts the three
     * tiny-keyboard refreshes that onCreate schedules.
     */
    private Handler uiHandler = new Handler();
    /**
     * Reapplies tiny-keyboard mode. setTinyKeyboardVisible(true) hides the system soft keyboard
     * again, so repeating it shortly after startup undoes a soft keyboard that appears in the
     * meantime. In normal mode it does nothing.
     */
    private Runnable pendingRefreshTask = new Runnable() {
        @Override
        public void run() {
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
    /**
     * Saved and restored with the instance state. onCreate collapses the panel without animation
     * when this was true.
     */
    private boolean bottomPanelCollapsed = false;
    /**
     * True while the in-app keyboard replaces the system soft keyboard. Saved with the instance
     * state and applied again in onCreate.
     */
    private boolean tinyKeyboardMode = false;
    /**
     * Read only by checkTinyKeyboardLaunches, as the number of free tiny-keyboard uses. With 10, a
     * stored count from 0 through 9 still passes.
     */
    private int highlightDelay = 10;
    /**
     * Backing list of diagnosticsAdapter. diagnosticsCallback clears and refills this same
     * instance rather than replacing it, so the adapter keeps seeing its data.
     */
    private List<Diagnostic> diagnostics = new ArrayList<>();
    private Runnable openTutorialCodeTask = new Runnable() {
        @Override
        public void run() {
            openTutorialCode(currentTutorialCode);
        }
    };

    String[] months = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};
    /**
     * Builds the progress dialogs shown during background work here. It is also passed to the
     * open-file dialog as PROGRESS_DIALOG_FACTORY.
     */
    private IProgressDialogFactory progressDialogFactory = new ProgressDialogFactory();
    /**
     * Local file system factory. It also reads tutorial sources and module HTML and writes build
     * copies, whichever file system the project itself uses.
     */
    private IFileSystemFactory fileSystemFactory = new JavaFileSystemFactory();
    private IFileSystemFactory googleDriveFileSystemFactory = new GoogleDriveFileSystemFactory();

    private static int navigationCounter = 1;
    /**
     * Request codes come from this counter in declaration order: OPEN_PROJECT=1, SAVE_FILE=2,
     * DROPBOX_AUTH=3, ADDONS=4, PROJECT_SETTINGS=5, GOOGLE_SIGN_IN=6. Inserting or reordering a
     * line renumbers every code after it.
     */
    private static final int REQUEST_OPEN_PROJECT = navigationCounter++;
    private static final int REQUEST_SAVE_FILE = navigationCounter++;
    private static final int REQUEST_DROPBOX_AUTH = navigationCounter++;
    private static final int REQUEST_ADDONS = navigationCounter++;
    private static final int REQUEST_PROJECT_SETTINGS = navigationCounter++;
    private static final int REQUEST_GOOGLE_SIGN_IN = navigationCounter++;

    /**
     * Menu group id of the Actions submenu. The other group ids, declared next to projectGroupId,
     * run from 1 to 4.
     */
    private int actionsGroupId = 5;

    /**
     * Counts analysis runs made without the static-analysis purchase. It is saved and restored
     * with the instance state, so it starts at 0 only when the activity starts without saved
     * state.
     */
    private int staticAnalysisCounter = 0;

    /**
     * Runs ensureDropbox, which opens the Dropbox save dialog when a project is open and the free
     * Dropbox quota allows it.
     */
    private SerializableRunnable installAction = new SerializableRunnable() {
        @Override
        public void run() {
            ensureDropbox();
        }
    };

    /**
     * Runs ensureGoogleDrive, which opens either the Google Drive save dialog or the Google Drive
     * purchase dialog, depending on the quota.
     */
    private SerializableRunnable compileAction2 = new SerializableRunnable() {
        @Override
        public void run() {
            ensureGoogleDrive();
        }
    };

    /**
     * Resume action for opening from Dropbox. When sign-in finishes, running it repeats the whole
     * close-and-open flow for the Dropbox factory.
     */
    private SerializableRunnable openFromDropboxAction = new SerializableRunnable() {
        @Override
        public void run() {
            resumeAfterDropboxInit();
        }
    };

    /**
     * Resume action for opening from Google Drive. After onConnected it repeats the close-and-open
     * flow for the Google Drive factory.
     */
    private SerializableRunnable openFromGoogleDriveAction = new SerializableRunnable() {
        @Override
        public void run() {
            resumeAfterGoogleDriveInit();
        }
    };

    /**
     * Runs once the project is saved, or at once when there is nothing to save. Through
     * createProject it copies the sources and starts cppcheck, subject to the purchase check.
     */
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

    /**
     * Decides about the banner once billing has set up, or has failed to.
     */
    private PurchaseManager.Listener userIdListener = new PurchaseManager.Listener() {
        @Override
        public void onReady() {
            // runOnUiThread moves the banner change onto the UI thread, whichever thread billing
            // reports from.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateBanner();
                }
            });
        }

        @Override
        public void onPurchased(Context context, String productId, boolean isSuccess) {
        }

        @Override
        public void onFailed() {
            // A billing failure still decides the banner, through the same path as success.
            onReady();
        }
    };

    /**
     * Hides the ad container when the banner removal is bought or free launches without a banner
     * remain. Otherwise it shows ads and starts their refresh cycle. Any throwable from the
     * purchase or preference checks also falls back to showing ads.
     */
    private void updateBanner() {
        try {
            // The purchase is checked first. shouldShowBanner runs, and counts a launch, only when
            // the removal is not bought. With the limit of 5, the first five counted calls hide
            // the banner and the sixth shows ads.
            if (App.getInstance().getPremiumFeature().isPurchased(Feature.REMOVE_BANNER) || shouldShowBanner(this, true)) {
                container.setVisibility(View.GONE);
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
        SharedPreferences prefs = SettingsActivity.getAppPreferences(activity);
        int launches = prefs.getInt("EVALUATION_NO_BANNER_LAUNCHES", 0);
        // The comparison uses the count from before this launch: a stored 4 gives true and saves
        // 5, and a stored 5 gives false and saves 6.
        boolean shouldBeShown = launches < defaultLimit;

        if (countLaunch) {
            launches++;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("EVALUATION_NO_BANNER_LAUNCHES", launches);
            // commit writes synchronously, so the new count is stored before the method returns
            // its result.
            editor.commit();
        }

        return shouldBeShown;
    }

    /**
     * Launches allowed without a banner, compared by shouldShowBanner against the stored
     * EVALUATION_NO_BANNER_LAUNCHES count.
     */
    private static int defaultLimit = 5;

    /**
     * Loads a theme from a file path and applies it, reloading the tutorial too. A missing file or
     * any load error only shows a toast, and the current theme stays.
     */
    private void loadThemeFile(String filename) {
        ThemeLoader loader = new ThemeLoader();
        try {
            File file = new File(filename);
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

    /**
     * Pushes one theme into every themed view and adapter: the editor, the lesson source list,
     * both trees, the page indicators, the bottom panel lists, the status and output views, the
     * completion formatter and the tiny keyboard. When tutorial is true, the open tutorial section
     * is also reloaded.
     */
    private void applyTheme(Theme th, boolean tutorial) {
        editor.setTheme(th);
        editor.applyTheme();
        editor.invalidate();
        if (lessonSourceAdapter != null) {
            lessonSourceAdapter.setTheme(th);
            lessonSourceAdapter.notifyDataSetChanged();
        }
        // The tree is rebuilt and the adapter notified, so rows drawn with the old theme are
        // recreated with the new one.
        entityTreeAdapter.setTheme(th);
        entityTreeBuilder.rebuild();
        entityTreeAdapter.notifyDataSetChanged();
        navigatorTree.invalidate();
        navigatorTree.setBackgroundColor(th.getBackgroundColor());
        // pageIndicator exists only in the tabbed layout, and bottomResizableLayout may also be
        // missing from the layout, so both are checked for null.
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

        tutorialTreeAdapter.setTheme(th);
        tutorialTreeBuilder.rebuild();
        tutorialTreeAdapter.notifyDataSetChanged();
        treeView.invalidate();
        treeView.setBackgroundColor(th.getBackgroundColor());

        // openTutorialSection builds the page colors from editor.getTheme(), so the editor has to
        // receive the theme first, as it does at the top of this method.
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

        diagnosticsSection.setBackgroundColor(th.getBackgroundColor());
        leftResizable.setBackgroundColor(th.getBackgroundColor());

        int separatorColor = th.getGutterLineColor();
        // Keeps the gutter line's RGB but forces alpha to 75 of 255, about 29 percent opacity. For
        // example 0xFF808080 becomes 0x4B808080. The same translucent color is reused for
        // diagnosticsHeader, the left separator and analysisHeader.
        int separatorColorAlpha = Color.argb(75, Color.red(separatorColor), Color.green(separatorColor),
                Color.blue(separatorColor));
        diagnosticsHeader.setBackgroundColor(separatorColorAlpha);
        leftResizable.setSeparator(leftResizable.createSeparatorDrawable(separatorColorAlpha),
                (BitmapDrawable) getResources().getDrawable(R.drawable.separator_hl));

        diagnosticsList.setBackgroundColor(th.getBackgroundColor());
        if (bottomResizableLayout != null) {
            // The bottom separator uses the opaque gutter color, while the left separator uses the
            // translucent version.
            bottomResizableLayout.setSeparator(bottomResizableLayout.createSeparatorDrawable(th.getGutterLineColor()),
                    (BitmapDrawable) getResources().getDrawable(R.drawable.separator_hl));
        }

        analysisAdapter.setTheme(th);
        analysisAdapter.notifyDataSetChanged();
        analysisHeader.setBackgroundColor(separatorColorAlpha);
        analyzeList.setBackgroundColor(th.getBackgroundColor());
        statusText.setBackgroundColor(th.getBackgroundColor());
        statusText.setTextColor(th.getTextColor());
        progressBar.setBackgroundColor(th.getBackgroundColor());
        outputText.setBackgroundColor(th.getBackgroundColor());
        outputText.setTextColor(th.getGutterTextColor());

        if (completionFormatter != null) {
            completionFormatter.setTheme(th);
        }
        keyboardView.setBgColor(th.getBackgroundColor());
    }

    /**
     * Applies the theme file named in the app preferences, or the built-in DefaultTheme when no
     * name is stored. With a stored name, SettingsActivity.applyThemeWithTrial chooses through the
     * listener between loading that file and falling back to the default.
     */
    private void loadSavedTheme(final boolean tutorial) {
        SharedPreferences prefs = SettingsActivity.getAppPreferences(this);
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

    /**
     * Builds the screen in a fixed order: Dropbox factory and token, the install listener, recent
     * history, saved state, views, sections, ads and billing. Then the SDK is either installed or
     * initialised, a restored project is reloaded, preferences are registered and the service
     * connections registered. restoreState runs before bindMainViews, so it may touch fields and
     * the engine only, never views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Dropbox factory has to exist before loadAccessToken, which initialises Dropbox from
        // a stored token.
        dropboxFileSystemFactory = new DropboxFileSystemFactory(getString(R.string.myDropbox));
        loadAccessToken();

        // permitAll switches off StrictMode thread checks for this thread, so disk and network
        // calls made from the UI thread are not flagged.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        setContentView(R.layout.main_activity);

        // Install listener. On start it shows the output page. On finish it sets the engine's SDK
        // paths, initialises the engine, offers a new project, asks for a menu rebuild and shows
        // diagnostics after a delay. A pendingTask queued before install then runs instead of the
        // version-upgrade check, and is cleared.
        installChecker = new ActivityInstallListener(this, true, R.string.Init_error_no_internet_critical) {
            @Override
            public void onStarted() {
                super.onStarted();
                showOutputPage();
            }

            @Override
            public void onFinished(int statusCode) {
                super.onFinished(statusCode);
                try {
                    // Repository include paths go into the engine state before initSdk, so
                    // initEngine finds them already set. initEngine sets the clang path again
                    // itself.
                    updateInclusions();
                    engine.getState().setClang_path(App.getInstance().getSdkDir());

                    initSdk();
                    promptNewProject(true);
                    // Before install the menu holds only the install entry, so the flag makes the
                    // next onPrepareOptionsMenu build the full menu.
                    needCreateMenu = true;
                    showDiagnosticsPageDelayed();

                    // Only one of the two runs. A queued task takes the place of the upgrade check
                    // and is cleared afterwards, so it runs once.
                    if (pendingTask == null) {
                        checkVersionUpgrade();
                    } else {
                        pendingTask.run();
                        pendingTask = null;
                    }
                } catch (Throwable th) {
                    log.error("onFinished() error", th);
                }
            }
        };
        installServiceConnection = new InstallServiceConnection(installChecker);

        List<IFileSystemFactory> fileSystems = new LinkedList<IFileSystemFactory>();
        fileSystems.add(fileSystemFactory);
        fileSystems.add(dropboxFileSystemFactory);
        fileSystems.add(googleDriveFileSystemFactory);

        // History is kept in its own RECENT preferences file, apart from the app preferences.
        SharedPreferences recentPrefs = getSharedPreferences("RECENT", 0);
        recentHelper = new RecentHelper(this, recentPrefs, fileSystems);
        // A history that fails to load is reported in a toast and logged, and startup continues.
        try {
            recentHelper.loadHistory();
        } catch (Exception ex) {
            Toast.makeText(this, R.string.recent_load_failed, Toast.LENGTH_LONG).show();
            log.error("failed to load recent menu", ex);
        }

        // Restores the project, flags, counters and engine state. This runs before the views are
        // bound.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }

        bindMainViews();

        initTopSections();

        initAds();

        updateTitle();

        FeatureManager pfm = App.getInstance().getPremiumFeature();
        // Until billing is ready, the banner decision waits for userIdListener. If billing is
        // already ready, the decision is made now.
        if (!pfm.isBillingReady()) {
            pfm.getBilling().addListener(userIdListener);
            pfm.getBilling().init(this);
        } else {
            updateBanner();
        }

        // Without a complete install, the install service runs and installChecker finishes setup.
        // With one, a failed initSdk also falls back to installing.
        if (!InstallService.isAllInstalled()) {
            startInstallService();
        } else {
            boolean sdkInit = initSdk();
            if (!sdkInit) {
                startInstallService();
            } else {
                checkVersionUpgrade();

                // Without a restored project, a new one is offered at once. A restored project
                // only refreshes the title and tabs here, and its editor is loaded further down.
                if (project == null) {
                    promptNewProject(true);
                } else {
                    updateTitle();
                    updateTabTitles();
                }
            }
        }

        // Applies the restored keyboard mode, which also shows or hides the system soft keyboard.
        setTinyKeyboardVisible(tinyKeyboardMode);

        // For a restored project the left panel becomes visible, the tabs and editor text are
        // rebuilt, the project UI is shown, and the engine reparses the current file.
        if (project != null) {
            leftResizable.setVisibility(View.VISIBLE);
            updateTabBar();
            loadEditorText();
            showProjectUi();
            engine.onDocumentChanged(project.getCurrentSourceFile());
        }

        setProgressBarIndeterminateVisibility(Boolean.FALSE);

        // With saved state, registerPreferences also reapplies the saved theme. On a fresh start
        // the theme comes later, from applyEditorSettings(true), when a source project is shown.
        registerPreferences(savedInstanceState != null);

        // Collapsed without animation, so the restored layout shows the collapsed panel right
        // away.
        if (bottomPanelCollapsed) {
            collapseBottomPanel(false);
        }

        // Three posts of the same refresh at 300, 500 and 800 ms re-hide the system soft keyboard
        // in tiny-keyboard mode.
        uiHandler.postDelayed(pendingRefreshTask, 300L);
        uiHandler.postDelayed(pendingRefreshTask, 500L);
        uiHandler.postDelayed(pendingRefreshTask, 800L);

        // Registered here and unregistered in onDestroy. Compile and analysis callbacks reach this
        // activity while it is registered.
        compileConnection.register();
        analyzeConnection.register();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        compileConnection.unregister();
        analyzeConnection.unregister();
        SettingsActivity.getAppPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        App.getInstance().getPremiumFeature().disconnect();
        // History is written when the activity is destroyed, so recent entries added during this
        // session persist.
        recentHelper.saveHistory();
        // Clearing the engine and editor listeners
        // before stopping keeps later engine callbacks from reaching this activity.
        engine.setBlockListener(null);
        engine.setHighlightListener(null);
        engine.setEntityListener(null);
        engine.setDiagnosticsListener(null);
        editor.setChangeListener(null);
        editor.setSelChangeListener(null);
        // dirty is set by onSaveInstanceState. When the engine state went into a saved bundle, the
        // engine is not disposed here.
        if (!dirty) {
            engine.dispose();
        }
    }

    /**
     * Configures the shared engine: SDK path, priority, compiler arguments and, on first
     * initialisation, include paths and inclusion mode. It then wires the editor and the engine in
     * both directions, with the editor reporting selection changes and asking the engine for
     * highlighting, and the engine reporting back through the four listeners.
     */
    private void initEngine() {
        engine.getState().setClang_path(App.getInstance().getSdkDir());
        engine.setPriority(10);
        initCompilerArguments();
        // Only an engine whose state is not yet initialised gets fresh inclusions and a mode. A
        // state restored from the bundle keeps its own.
        if (!engine.getState().isInit()) {
            updateInclusions();
            engine.getState().setInclusionMode(SmartEngine.InclusionMode.PARSE_FROM_SCRATCH_IF_INCLUDED_FILES_CHANGED);
        }
        // The styler gets the editor's theme before the engine starts producing highlights.
        // init() comes last, after every listener and the highlighter are attached.
        completionFormatter.setTheme(editor.getTheme());
        editor.setSelChangeListener(engine);
        engine.setHighlightListener(highlightCallback);
        engine.setDiagnosticsListener(diagnosticsCallback);
        engine.setEntityListener(indexCallback);
        editor.setHighlighter(engine);
        engine.setBlockListener(blockCallback);
        engine.init();
    }

    /**
     * The engine reports from its worker threads. Results reach the views on the UI thread, and
     * only while they belong to the file in the editor.
     */
    private HighlightListener highlightCallback = new HighlightListener() {
        @Override
        public void onHighlight(final Document source, final List<HighlightToken> tokens) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (project != null && source == project.getCurrentSourceFile()) {
                        editor.setTokens(tokens);
                    }
                }
            });
        }
    };

    private DiagnosticListener diagnosticsCallback = new DiagnosticListener() {
        @Override
        public void onDiagnostics(final Document source, final Diagnostic[] found) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list is cleared and refilled in place because diagnosticsAdapter holds
                    // this same instance. A null array leaves the list empty.
                    if (project != null && source == project.getCurrentSourceFile()) {
                        diagnostics.clear();
                        if (found != null) {
                            diagnostics.addAll(Arrays.asList(found));
                        }
                        diagnosticsAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    private EntityListener indexCallback = new EntityListener() {
        @Override
        public void onEntities(final Document source, final List<? extends Entity> entities) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // setEntities followed by rebuild replaces the whole navigator tree with the
                    // new entity list, and notifying the adapter redraws it.
                    if (project != null && source == project.getCurrentSourceFile()) {
                        entityTreeBuilder.setEntities(entities);
                        entityTreeBuilder.rebuild();
                        entityTreeAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    /**
     * Called from the editor's selection changes, on the UI thread: marks the braces of the block
     * and the brackets around the cursor.
     */
    private BlockListener blockCallback = new BlockListener() {
        @Override
        public void reset() {
            // The marks of the previous block go with a fresh highlight pass.
            if (editor.hasMarkedSpans()) {
                editor.clearColorSpans();
                editor.doHighlight();
            }
        }

        @Override
        public void showBlock(Document source, OpenCloseMap.IOpenClosable block) {
            // A block with a missing end is skipped. Only a block with both ends gets its range
            // marked.
            if (block.getStart() != null && block.getEnd() != null) {
                editor.markRange(block.getStart(), block.getEnd());
            }
        }
    };

    /**
     * Fixed clang arguments for parsing: compile only, C++ language, no debug info, no
     * optimisation and every warning except the two missing-declaration warnings. The last
     * argument defines IDE for the parsed code. The list replaces any arguments already in the
     * engine state.
     */
    private void initCompilerArguments() {
        List<String> arguments = new ArrayList<>();
        arguments.addAll(Arrays.asList(new String[]{"-c", "-x", "c++", "-g0", "-O0", "-Weverything", "-Wall", "-Wextra",
                "-Wno-missing-prototypes", "-Wno-missing-declarations", "-DIDE=CppDroid"}));
        engine.getState().setCmdLineArguments(arguments);
    }

    /**
     * Sets the engine's include and link paths. Repository inclusions are set first. With a
     * project, its build options then overwrite the include paths and add link paths and
     * libraries. Without a project all three are set to null, which also discards the repository
     * inclusions just set.
     */
    private void updateInclusions() {
        if (App.getInstance().getRepository() != null) {
            engine.getState().setInclusions(
                    App.getInstance().getRepository().getInclusions(App.getInstance().getSdkTempDir()));
        }
        // If the project's build options fail to build, the error is logged and the repository
        // inclusions set above stay in place.
        if (project != null) {
            BuildOptionsBuilder builder = new BuildOptionsBuilder();
            try {
                BuildOptions options = builder.createBuildOptions(project);
                engine.getState().setInclusions(options.getCompileOptions().getIncludePaths());
                engine.getState().setLinkInclusions(options.getLinkOptions().getLinkPaths());
                engine.getState().setLinkLibraries(options.getLinkOptions().getLinkLibraries());
            } catch (Exception ex) {
                log.error("Failed to build buildOptions for smart engine", ex);
            }
        } else {
            // Without a project the engine is left with no include paths at all, the repository
            // ones included.
            engine.getState().setInclusions(null);
            engine.getState().setLinkInclusions(null);
            engine.getState().setLinkLibraries(null);
        }
    }

    /**
     * Returns the installed package's versionName, or an empty string when the package lookup
     * fails.
     */
    private String getVersionName() {
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return version;
    }

    /**
     * Compares the VERSION stored in preferences with the running version, then stores the running
     * one and starts a background check for module updates. A first run, with nothing stored,
     * shows nothing. A changed version shows the update dialog.
     */
    private void checkVersionUpgrade() {
        SharedPreferences prefs = SettingsActivity.getAppPreferences(this);
        String version = getVersionName();
        String savedVersion = prefs.getString("VERSION", "");
        // An empty stored value means a first run. For example, stored 2.2 and running 2.3
        // reinstall modules and show the dialog, while stored empty just saves 2.3.
        if (!savedVersion.equals("") && !savedVersion.equals(version)) {
            if (version.equals("2.3")) {
                reinstallModules();
            }
            showUpdatedDialog(version);
        }
        prefs.edit().putString("VERSION", version).commit();
        checkModulesUpdate();
    }

    /**
     * startService keeps the install service running independently of the binding. Update progress
     * reaches installChecker through installServiceConnection.
     */
    private void reinstallModules() {
        startService(new Intent(this, InstallService.class));
        installServiceConnection.install(ModuleCatalog.createUpdateJob());
    }

    /**
     * Downloads the server repository on a plain thread and ignores both progress callbacks. Any
     * failure, network errors included, is logged as a warning and nothing is shown.
     */
    private void checkModulesUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                RepositoryLoader loader = new RepositoryLoader();
                try {
                    Repository repository = loader.downloadRepository(new FileDownloader.ProgressListener() {
                        @Override
                        public void onProgress(long done, long total, int percent) {
                        }
                    }, new ZipHelper.ProgressListener() {
                        @Override
                        public void onProgress(int done, int total) {
                        }
                    });
                    // Offers an update only outside debug mode and only when both versions are
                    // known and the server's is higher, for example server 12 against local 11.
                    if (!App.getInstance().isDebugMode() && repository.getVersion() != null
                            && App.getInstance().getRepository().getVersion() != null
                            && repository.getVersion().intValue() > App.getInstance().getRepository()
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

    /**
     * Posts the dialog to the UI thread and skips it once the activity is finishing. A
     * BadTokenException from a window that is already gone is swallowed.
     */
    private void offerModulesUpdate(final Repository repository) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isFinishing()) {
                        new AlertDialog.Builder(MainActivity.this, R.style.AppThemeDialog)
                                .setTitle(R.string.Modules_update_header)
                                .setMessage(R.string.Modules_update_message)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        openAddons(repository);
                                    }
                                }).setNegativeButton(R.string.no, null).create().show();
                    }
                } catch (WindowManager.BadTokenException ex) {
                }
            }
        });
    }

    /**
     * Yes opens the release notes in a browser. No closes the dialog without doing anything.
     */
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

    private View cursorPanel;
    private ViewPager viewPager;
    private Spinner codeSnippetSpinner;
    private DiagnosticAdapter diagnosticsAdapter;
    private View analysisSection;
    private View outputSection;
    private TreeStateManager<TutorialSection> tutorialTreeState;
    private ViewPager bottomContentPager;
    private ViewGroup container;
    private ImageView keyboardButton;
    private AdView adView;
    private TextView removeAdsText;
    private TextView getPremiumText;
    private CodeCompleteAdapter completionAdapter;
    /**
     * Icons per cursor kind, shared by the completion popup rows and the entity navigator.
     */
    private CodeCompleteAdapter.CursorKindIcons iconSet = new CodeCompleteAdapter.CursorKindIcons(R.drawable.ic_kind_declaration,
            R.drawable.ic_kind_macro, R.drawable.ic_kind_field, R.drawable.ic_kind_method, R.drawable.ic_kind_type,
            R.drawable.ic_kind_namespace, R.drawable.ic_kind_template);

    /**
     * A popup view together with a size. point holds the width and height from measureListHeight,
     * not a screen position, and the layout methods read only its height.
     */
    private class ViewAnchor {
        View view;
        Point point;

        public ViewAnchor(View view, Point point) {
            this.view = view;
            this.point = point;
        }
    }

    /**
     * Tutorial section openings made without the purchase, compared against freeTutorialLimit.
     * Saved and restored with the instance state.
     */
    private int exampleSectionsOpenings;
    private int exampleProjectOpenings = 0;
    private AdRequest adRequest;
    /**
     * Name reported by the last successful build and handed to the terminal on Run. Null means
     * there is nothing to run; any edit, a tutorial change or closing the project clears it.
     */
    private String compiledClassName;

    /**
     * Created with the activity, so its tasks run on the UI thread. It carries the ad refresh, the
     * settings refresh, the completion popup posts and the delayed diagnostics page.
     */
    private Handler handler = new Handler();

    private MenuItem autocompleteItem;
    private MenuItem analyzeItem;
    private MenuItem compileMenuItem;
    private SubMenu moreSubMenu;
    private MenuItem premiumItem;
    private MenuItem colorThemesItem;
    private MenuItem dropboxItem;
    private SubMenu recentMenu;
    private SubMenu projectMenu;
    private MenuItem closeItem;
    private MenuItem closeDeleteItem;
    private MenuItem indentItem;

    /**
     * Set once the user agrees to exit, so the repeated onBackPressed call skips the confirmation.
     * Saved with the instance state.
     */
    private boolean allowBack = false;

    /**
     * Reapplies editor settings, input rules and completion placement after a preference change,
     * debounced through onSharedPreferenceChanged.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            applyEditorSettings(true);
            loadEditorKeyCodes();
            loadCodeCompleteDirection();
        }
    };

    /**
     * Each change cancels the pending refresh and posts it again 500 ms later, so a burst of
     * preference changes leads to a single refresh.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, 500L);
    }

    /**
     * Listens for preference changes until onDestroy unregisters the listener, and applies the
     * current editor settings once.
     */
    private void registerPreferences(boolean applyTheme) {
        SettingsActivity.getAppPreferences(this).registerOnSharedPreferenceChangeListener(this);
        applyEditorSettings(applyTheme);
    }

    /**
     * Reads the editor preferences and applies them in turn: gutter, line numbers, optionally the
     * saved theme, font family, font size, auto-indent and indentation unit.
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

        // The stored value is an index into the font_family_paths array of asset paths. Index 0 is
        // the default.
        int fontFamilyIndex = settings.getInt(SettingsActivity.fontFamilyKey, 0);
        String fontFamilyPath = getResources().getStringArray(R.array.font_family_paths)[fontFamilyIndex];
        Typeface typeface = Typeface.createFromAsset(getAssets(), fontFamilyPath);
        editor.setTypeface(typeface);

        int fontSize = settings.getInt(SettingsActivity.fontSizeKey, 12);
        editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        boolean isAutoindentEnabled = settings.getBoolean(getString(R.string.Settings_autoindent_key), true);
        editor.setAutoIndent(isAutoindentEnabled);

        boolean isAutoindentByTab = settings.getBoolean(getString(R.string.Settings_autoindent_tab_key), false);
        // The indentation unit is one tab or one space, repeated indentCharCount times. With
        // spaces and a count of 4, that is four spaces per level, which handleEnterKey uses in its
        // offset arithmetic.
        editor.setIndentString(isAutoindentByTab ? "\t" : " ");

        int indentCharCount = settings.getInt(SettingsActivity.autoindentCharCountKey, 4);
        editor.setIndentCount(indentCharCount);
    }

    /**
     * Back first closes an open completion popup. With a project open, a modified project asks the
     * modified-exit question and an unmodified one asks for a plain exit confirmation; answering
     * no to either does nothing. Exiting sets allowBack and calls this method again, which then
     * takes the closing branch.
     */
    @Override
    public void onBackPressed() {
        if (popupAnchor != null) {
            hideCompletion();
            return;
        }

        final Runnable exitAction = new Runnable() {
            @Override
            public void run() {
                allowBack = true;
                onBackPressed();
            }
        };

        // confirmAction runs exitAction after a yes on a modified project. For an unmodified
        // project it runs the second runnable directly, and that one shows the plain exit dialog.
        if (!allowBack && project != null) {
            confirmAction(getString(R.string.modified_exit_confirmation), exitAction, new Runnable() {
                @Override
                public void run() {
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
            // closeProject runs before the default back handling, so untouched new projects are
            // removed and the engine cleared before the activity finishes.
            closeProject();
            super.onBackPressed();
        }
    }

    /**
     * Install progress is followed only while the activity is in the foreground: unsubscribed here
     * and subscribed again in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        installServiceConnection.unsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();
        installServiceConnection.subscribe();

        App.getInstance().getPremiumFeature().refresh();

        // Highlighting is redone on resume, so the editor's spans match the current text.
        if (editor != null) {
            editor.doHighlight();
        }
    }

    /**
     * Each time the menu is prepared, shows or hides items and groups for the current project and
     * purchases. File, edit and project-group items need a source project, actions need any
     * project, and navigation needs a tutorial. The purchase submenu hides when none of its
     * counted items remains.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // buildMenu clears and recreates the whole menu. It runs whenever install or the add-ons
        // screen has set needCreateMenu.
        if (needCreateMenu) {
            buildMenu(menu);
        }

        if (recentMenu != null) {
            populateRecentMenu();
        }

        // A source project is any open project that is not a tutorial.
        boolean hasSourceProject = project != null && !(project instanceof TutorialProject);

        if (projectMenu != null) {
            projectMenu.setGroupVisible(projectGroupId, hasSourceProject);
            menu.setGroupVisible(fileGroupId, hasSourceProject);
            menu.setGroupVisible(editGroupId, hasSourceProject);
            menu.setGroupVisible(actionsGroupId, project != null);
            // The navigation group is shown only for an open tutorial project.
            menu.setGroupVisible(navigationGroupId, project != null && !hasSourceProject);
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

        // Compile and both run entries need at least one source file.
        boolean hasFiles = project != null && project.getSourceFiles() != null && project.getSourceFiles().size() > 0;
        if (compileMenuItem != null) {
            compileMenuItem.setVisible(hasFiles);
        }
        if (runMenuItem != null) {
            runMenuItem.setVisible(hasFiles);
        }
        if (runWithArgsItem != null) {
            runWithArgsItem.setVisible(hasFiles);
        }
        // The actions group stays visible if any of its five items is visible. This overrides the
        // earlier setting of the same group.
        if (projectMenu != null) {
            menu.setGroupVisible(actionsGroupId, autocompleteItem.isVisible() || analyzeItem.isVisible() || compileMenuItem.isVisible() || runMenuItem.isVisible() || runWithArgsItem.isVisible());
        }

        // Counts the purchasable items still offered. For example, with only banner removal and
        // tutorials bought, five of the seven counted items stay and the submenu is shown.
        int proVersionItemCount = 0;

        if (removeAdsItem != null) {
            boolean bannerRemoved = App.getInstance().getPremiumFeature().isPurchased(Feature.REMOVE_BANNER);
            removeAdsItem.setVisible(!bannerRemoved);

            if (!bannerRemoved) {
                proVersionItemCount++;
            }
        }

        if (colorThemesItem != null) {
            boolean colorThemesAvailable = App.getInstance().getPremiumFeature().isPurchased(Feature.COLOR_THEMES);
            colorThemesItem.setVisible(!colorThemesAvailable);

            if (!colorThemesAvailable) {
                proVersionItemCount++;
            }
        }

        if (premiumItem != null) {
            boolean premiumAvailable = App.getInstance().getPremiumFeature().isPurchased(Feature.PREMIUM);
            premiumItem.setVisible(!premiumAvailable);
            if (!premiumAvailable) {
                proVersionItemCount++;
            }
        }

        if (tutorialsItem != null) {
            boolean tutorialAvailable = App.getInstance().getPremiumFeature().isPurchased(Feature.TUTORIALS);
            tutorialsItem.setVisible(!tutorialAvailable);
            if (!tutorialAvailable) {
                proVersionItemCount++;
            }
        }

        if (dropboxItem != null) {
            boolean dropboxAvailable = App.getInstance().getPremiumFeature().isPurchased(Feature.DROPBOX);
            dropboxItem.setVisible(!dropboxAvailable);
            if (!dropboxAvailable) {
                proVersionItemCount++;
            }
        }

        if (staticAnalysisItem != null) {
            boolean staticAnalysisAvailable = App.getInstance().getPremiumFeature().isPurchased(Feature.STATIC_ANALYSIS);
            staticAnalysisItem.setVisible(!staticAnalysisAvailable);
            if (!staticAnalysisAvailable) {
                proVersionItemCount++;
            }
        }

        if (tinyKeyboardItem != null) {
            boolean kbAvailable = App.getInstance().getPremiumFeature().isPurchased(Feature.TINY_KEYBOARD);
            tinyKeyboardItem.setVisible(!kbAvailable);
            if (!kbAvailable) {
                proVersionItemCount++;
            }
        }

        // The purchase submenu is hidden once every counted item is owned.
        if (moreSubMenu != null) {
            moreSubMenu.getItem().setVisible(proVersionItemCount > 0);
        }

        return true;
    }

    /**
     * Fills the recent submenu from history each time the menu is prepared. A file system error
     * only shows a toast.
     */
    private void populateRecentMenu() {
        try {
            recentHelper.populateMenu(recentMenu);
        } catch (FileSystemException e) {
            Toast.makeText(this, R.string.recent_populate_failed, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * startService keeps the install service running beyond the binding, and the install job is
     * then sent through the connection.
     */
    private void startInstallService() {
        startService(new Intent(this, InstallService.class));
        installServiceConnection.install(ModuleCatalog.createInstallJob());
    }

    /**
     * Loads an ad and schedules the next refresh. Since the scheduled runnable calls this method
     * again, ads reload every 15 seconds once started.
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

    /**
     * Action deferred across sign-in or the save dialog. ensureFileSystemReady and
     * startSaveFileDialog set it; onConnected, handleDropboxAuthResult and saveProjectThenRun run
     * it once and clear it.
     */
    private SerializableRunnable pendingAction;

    private void showAds() {
        container.setVisibility(View.VISIBLE);
        refreshAds();
    }

    private void loadAd() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.setGender(AdRequest.GENDER_MALE);
        adRequest = builder.build();

        adView.loadAd(adRequest);
    }

    /**
     * Restores fields from the saved bundle during onCreate, before any view is bound. The project
     * comes back as a SourceProject and gets the engine as change listener again. The editor
     * bundle waits in savedState for initEditor. The engine state is then replaced and its
     * preamble updated.
     */
    private void restoreState(Bundle state) {
        if (state.containsKey("COMPILED_CLASSNAME")) {
            compiledClassName = state.getString("COMPILED_CLASSNAME");
        }

        bottomPanelCollapsed = state.getBoolean("BOTTOM_PANEL_IS_COLLAPSED");
        tinyKeyboardMode = state.getBoolean("TINY_KEYBOARD_MODE");

        // Change listeners are reattached because the restored documents must report edits to this
        // activity's engine.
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
        engine.setState((SmartEngine.State) state.getSerializable("SMART_ENGINE"));
        engine.updatePreamble();

        log.error("linking smart engine");

        // Only an engine state that was already initialised is relinked and pointed back at the
        // project's current file.
        if (engine.getState().isInit()) {
            engine.relinkData();

            if (project.getCurrentSourceFile() != null) {
                engine.setCurrentFile(project.getCurrentSourceFile());
            }
        }
        log.error("finish restore smart engine");

        allowBack = state.getBoolean("ALLOW_BACK");
    }

    /**
     * Analytics tracking follows the visible lifetime of the activity, started here and stopped in
     * onStop.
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

    private TabLayout tabLayout;
    private View navigatorSection;
    private View tutorialNavigatorSection;
    private View tutorialSection;

    /**
     * Selecting a source tab makes its file current. Unselecting or reselecting a tab does
     * nothing.
     */
    private TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            switchToTab(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * Finds the views common to both layouts and inflates the three bottom sections. Diagnostics
     * and analysis reuse one layout, so each list is looked up inside its own inflated view to
     * keep the two apart.
     */
    private void bindMainViews() {
        leftResizable = (ResizableLinearLayout) findViewById(R.id.Main_rootContainer);
        bottomResizableLayout = (ResizableLinearLayout) findViewById(R.id.Main_hSplitter);
        tabLayout = (TabLayout) findViewById(R.id.Main_tabs);
        tabLayout.setOnTabSelectedListener(tabListener);

        bindContentViews();

        container = (ViewGroup) findViewById(R.id.ad_container);
        adView = (AdView) findViewById(R.id.ad);
        removeAdsText = (TextView) findViewById(R.id.ad_remove_ads);
        getPremiumText = (TextView) findViewById(R.id.ad_get_premium);
        bottomPageIndicator = (TitlePageIndicator) findViewById(R.id.Main_bottomContentIndicator);
        bottomToggleButton = (ImageView) findViewById(R.id.Main_collapseExpandButton);
        bottomContentPager = (ViewPager) findViewById(R.id.Main_bottomContentViewPager);
        diagnosticsSection = getLayoutInflater().inflate(R.layout.diagnostics_section, null);
        diagnosticsHeader = diagnosticsSection.findViewById(R.id.Main_diagnostics_header);
        diagnosticsList = (ListView) diagnosticsSection.findViewById(R.id.Main_diagnostics);

        // A second inflation of the same layout gives the analysis page its own header and list,
        // separate from the diagnostics ones.
        analysisSection = getLayoutInflater().inflate(R.layout.diagnostics_section, null);
        analysisHeader = analysisSection.findViewById(R.id.Main_diagnostics_header);
        analyzeList = (ListView) analysisSection.findViewById(R.id.Main_diagnostics);

        outputSection = getLayoutInflater().inflate(R.layout.output_section, null);
        progressBar = (ProgressBar) outputSection.findViewById(R.id.Main_progress);
        statusText = (TextView) outputSection.findViewById(R.id.Main_status);
        outputText = (EditText) outputSection.findViewById(R.id.Main_output);

        keyboardButton = (ImageView) findViewById(R.id.Main_keyboardButton);
        keyboardView = (KeyboardView) findViewById(R.id.Main_kb);
    }

    /**
     * The presence of Main_topContentIndicator selects the tabbed layout, where sections are
     * inflated separately; without it the split layout already contains every view. Both branches
     * must set editorSection before it is used below.
     */
    private void bindContentViews() {
        cursorPanel = findViewById(R.id.Main_topContentIndicator);

        if (cursorPanel != null) {
            inflateTabbedSections();
        } else {
            bindSplitLayoutViews();
        }

        // The completion popup is added to editorContainer, so it has to come from the editor
        // section bound just before.
        editorContainer = (ViewGroup) editorSection.findViewById(R.id.Main_editorSectionContainer);
    }

    /**
     * In the split layout every section is already part of the content view, so each view is found
     * directly.
     */
    private void bindSplitLayoutViews() {
        navigatorTree = (TreeViewList) findViewById(R.id.Main_navigator);
        treeView = (TreeViewList) findViewById(R.id.Main_tutorialNavigator);
        tutorialSection = findViewById(R.id.Main_tutorialSection);
        webView = (WebView) findViewById(R.id.Main_webView);
        editorSection = findViewById(R.id.Main_editorSection);
        codeSnippetSpinner = (Spinner) findViewById(R.id.Main_codeSnippetSpinner);
        editor = (CodeEditText) findViewById(R.id.Main_editor);
    }

    /**
     * In the tabbed layout the indicator view doubles as the page indicator. Each section is
     * inflated on its own and handed to the pager later, in initTopSections.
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

        editorSection = getLayoutInflater().inflate(R.layout.editor_section, null);
        codeSnippetSpinner = (Spinner) editorSection.findViewById(R.id.Main_codeSnippetSpinner);
        editor = (CodeEditText) editorSection.findViewById(R.id.Main_editor);
    }

    /**
     * Closes the current project, after a confirmation when it is modified, and opens the chosen
     * history entry, which must exist. The resume action repeats the same open without a further
     * resume and serves when the entry's file system first needs sign-in.
     */
    @Override
    public boolean onHistoryItemClick(MenuItem item, final RecentHelper.HistoryItem historyItem) {
        confirmClose(new Runnable() {
            @Override
            public void run() {
                closeProject();
                // checkMustExist is true, so a vanished file removes its history entry and shows a
                // not-found toast.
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

    /**
     * Lets RecentHelper label history entries with each file system's display name.
     */
    @Override
    public String getFactoryTitle(IFileSystemFactory factory) {
        return getFileSystemName(factory);
    }

    /**
     * Google sign-in worked: the progress dialog closes, and any deferred action runs once and is
     * cleared.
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
     * When the failure has a resolution, it is started under REQUEST_GOOGLE_SIGN_IN, so its result
     * comes back through that request code; otherwise the Play services error dialog is shown.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        dismissProgressDialog();

        if (connectionResult.hasResolution()) {
            try {
                Toast.makeText(this, R.string.Google_signin_required, Toast.LENGTH_LONG).show();
                connectionResult.startResolutionForResult(this, REQUEST_GOOGLE_SIGN_IN);
            } catch (IntentSender.SendIntentException e) {
            }
        } else {
            // The error dialog uses request code 0, which onActivityResult does not handle.
            GooglePlayServicesUtil.getErrorDialog(connectionResult.getErrorCode(), this, 0).show();
        }
    }

    /**
     * Shows the app logo on the toolbar only when the window is wider than it is tall, then
     * installs the toolbar as the action bar.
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

    private static Map<Class, Integer> classMap;

    /**
     * The activity's single engine. It parses the current file and supplies highlighting,
     * completion, block marks, indentation levels and navigator entities.
     */
    private StubHeaderEngine engine = new StubHeaderEngine();
    private CompletionFormatter completionFormatter = new CompletionFormatter();
    private DiagnosticAdapter analysisAdapter;
    /**
     * Most completion rows shown at once, from preferences (default 3). The popup height is
     * measured for that many rows.
     */
    private int completionMaxVisible;
    private ListView completionList;
    private Point cursorPoint;
    private CompletionFilter completer;
    /**
     * Editor offset where completion started. The text from here to the cursor filters the list
     * and is replaced when an entry is chosen.
     */
    private int completionStartPosition;
    private Dialog currentDialog;
    /**
     * Popup placement relative to the cursor. A stored index outside the enum makes it null, and
     * layoutByDirection then falls through to automatic placement.
     */
    private CodeCompleteDirection completeDirection;
    private IFileSystemThreadFactory threadFactory = new JavaFileSystemThreadFactory();

    private TabPagerAdapter pagerAdapter;

    String[] monthNames = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};

    /**
     * While a separator is being dragged the editor ignores size changes. On release it accepts
     * them again and rehighlights once.
     */
    private ResizableLinearLayout.SeparatorListener resizeListener = new ResizableLinearLayout.SeparatorListener() {
        @Override
        public void onSeparatorPressed() {
            editor.setIgnoreSizeChanged(true);
        }

        @Override
        public void onSeparatorReleased() {
            editor.setIgnoreSizeChanged(false);
            editor.doHighlight();
        }
    };

    /**
     * Popup placement choice, stored in preferences as the ordinal string: 0 above, 1 below, 2
     * automatic.
     */
    public enum CodeCompleteDirection {
        ABOVE,
        BELOW,
        AUTO;

        /**
         * Parses the string as an ordinal. Non-numeric input throws NumberFormatException, and a
         * number outside 0 to 2 returns null.
         */
        public static CodeCompleteDirection findByValue(String s) {
            int value = Integer.parseInt(s);
            for (final CodeCompleteDirection dir : CodeCompleteDirection.values()) {
                if (dir.ordinal() == value) {
                    return dir;
                }
            }
            return null;
        }
    }

    /**
     * Sets up the toolbar and, in the tabbed layout, a pager whose pages follow TopSection order.
     * Then come the editor, trees, web view, ad links, a bottom pager with diagnostics, analysis
     * and output, the resize listeners and the tiny keyboard. initEditor has to come before
     * initErrorList and initWarningList, which read the editor's theme.
     */
    private void initTopSections() {
        setupToolbar();
        if (cursorPanel != null) {
            // Pages and titles are placed by TopSection ordinal, so setSectionVisible can enable
            // or disable a page by the same ordinal.
            View[] pages = new View[TopSection.values().length];
            pages[TopSection.NAVIGATOR_SECTION.ordinal()] = navigatorSection;
            pages[TopSection.TUTORIAL_NAVIGATOR_SECTION.ordinal()] = tutorialNavigatorSection;
            pages[TopSection.TUTORIAL_SECTION.ordinal()] = tutorialSection;
            pages[TopSection.EDITOR_SECTION.ordinal()] = editorSection;

            int[] titleIds = new int[TopSection.values().length];
            titleIds[TopSection.NAVIGATOR_SECTION.ordinal()] = R.string.Main_navigatorTitle;
            titleIds[TopSection.TUTORIAL_NAVIGATOR_SECTION.ordinal()] = R.string.Main_tutorial_navigatorTitle;
            titleIds[TopSection.TUTORIAL_SECTION.ordinal()] = R.string.Main_tutorialTitle;
            titleIds[TopSection.EDITOR_SECTION.ordinal()] = R.string.Main_editorTitle;
            pagerAdapter = new TabPagerAdapter(MainActivity.this, pages, titleIds);
            viewPager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(viewPager);
        }
        initEditor();
        initTrees();
        initWebView();
        updateEditorEnabled();
        showEditorPage();
        removeAdsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemoveBannerFeature();
            }
        });
        getPremiumText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showPremiumFeature();
            }
        });

        // bottom panel
        bottomContentPager.setAdapter(new TabPagerAdapter(this,
                new View[]{diagnosticsSection, analysisSection, outputSection},
                new int[]{R.string.Main_diagnosticsTitle, R.string.Main_analysisTitle, R.string.Main_outputTitle}));
        bottomPageIndicator.setViewPager(bottomContentPager);

        bottomToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bottomPanelCollapsed) {
                    expandBottomPanel();
                } else {
                    collapseBottomPanel(true);
                }
            }
        });

        // These come after the bottom pager is set up, and take their colors from the editor's
        // theme.
        initErrorList();
        initWarningList();

        leftResizable.setListener(resizeListener);
        if (bottomResizableLayout != null) bottomResizableLayout.setListener(resizeListener);

        showDiagnosticsPage();

        initTinyKeyboard();
    }

    /**
     * Switches between the in-app keyboard and the system soft keyboard, showing one and hiding
     * the other, and tells the editor which is in use.
     */
    public void setTinyKeyboardVisible(boolean visible) {
        tinyKeyboardMode = visible;
        if (tinyKeyboardMode) {
            KeyboardHelper.hideKeyboard(editor);
            editor.setSoftInputShown(false);
            keyboardView.setVisibility(View.VISIBLE);
        } else {
            KeyboardHelper.showSoftInput(editor);
            editor.setSoftInputShown(true);
            keyboardView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns whether free tiny-keyboard uses remain, judged by the count stored before this use.
     * With increment it also stores the count plus one: with the limit of 10, a stored 9 returns
     * true and saves 10, and a stored 10 returns false and saves 11.
     */
    private boolean checkTinyKeyboardLaunches(boolean increment) {
        boolean check = true;
        SharedPreferences prefs = SettingsActivity.getAppPreferences(this);
        int number = prefs.getInt("EVALUATION_TINY_KEYBOARD_LAUNCHES", 0);
        // highlightDelay serves here as the free-use limit.
        if (number >= highlightDelay) {
            check = false;
        }

        if (increment) {
            number++;
            SharedPreferences.Editor e = prefs.edit();
            e.putInt("EVALUATION_TINY_KEYBOARD_LAUNCHES", number);
            e.commit();
        }

        return check;
    }

    /**
     * Turning the tiny keyboard on needs the purchase or a free use, and each free check counts
     * one use. Turning it off is always allowed. Keys go to the editor through EditTextKeySender.
     */
    private void initTinyKeyboard() {
        keyboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tinyKeyboardMode) {
                    if (App.getInstance().getPremiumFeature().isPurchased(Feature.TINY_KEYBOARD) || checkTinyKeyboardLaunches(true)) {
                        setTinyKeyboardVisible(!tinyKeyboardMode);
                    } else {
                        Toast.makeText(MainActivity.this, R.string.purchase_tiny_keyboard, Toast.LENGTH_LONG).show();
                        showTinyKeyboardFeature();
                    }
                }
                else {
                    setTinyKeyboardVisible(!tinyKeyboardMode);
                }
            }
        });

        AndroidGestureDetector gestureDetector = new AndroidGestureDetector(MainActivity.this);
        keyboardView.setGestureDetector(gestureDetector);
        // KeyboardLayoutSet gets 0.2 in landscape and 0.4 otherwise.
        KeyboardLayoutSet layoutSet = new KeyboardLayoutSet(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.2f : 0.4f);
        keyboardView.setLayoutFactories(new KeyboardLayouts[]{layoutSet});
        keyboardView.setTypeface(Typeface.MONOSPACE);
        keyboardView.setListener(new EditTextKeySender(editor));
    }

    /**
     * The tutorial web view runs JavaScript, reads local files and DOM storage, keeps no cache and
     * renders in software from Honeycomb on.
     */
    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAppCacheEnabled(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setHorizontalScrollBarEnabled(false);
        // Returning true stops the web view from loading any URL itself, so links inside a
        // tutorial page do not navigate.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
    }

    /**
     * Attaches the animation to the bottom pager and runs the callback when it ends, so the state
     * change is recorded only after the animation finishes.
     */
    private void runAnimation(int animationRes, final Runnable runnable) {
        Animation anim = AnimationUtils.loadAnimation(MainActivity.this, animationRes);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                runnable.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bottomContentPager.setAnimation(anim);
    }

    /**
     * The pager is hidden at once. With animation, the collapsed flag and the expand icon follow
     * when the animation ends; without it, immediately.
     */
    private void collapseBottomPanel(boolean animate) {
        leftResizable.setSeparatorVisible(false);
        if (animate) {
            runAnimation(R.anim.scale_down, new Runnable() {
                @Override
                public void run() {
                    markBottomPanelCollapsed();
                }
            });
        } else {
            markBottomPanelCollapsed();
        }
        bottomContentPager.setVisibility(View.GONE);
    }

    private void markBottomPanelCollapsed() {
        bottomPanelCollapsed = true;
        bottomToggleButton.setImageResource(R.drawable.ic_expand_less_white_18dp);
    }

    /**
     * Shows the pager and separator at once. The collapsed flag clears only when the scale-up
     * animation ends, so a tap during the animation still counts as expanding.
     */
    private void expandBottomPanel() {
        leftResizable.setSeparatorVisible(true);
        runAnimation(R.anim.scale_up, new Runnable() {
            @Override
            public void run() {
                bottomPanelCollapsed = false;
                bottomToggleButton.setImageResource(R.drawable.ic_expand_more_white_18dp);
            }
        });
        bottomContentPager.setVisibility(View.VISIBLE);
    }

    /**
     * Restores the saved editor bundle, closes completion on a tap, and on every text change marks
     * the project and its current file modified. The change listener copies the text and cursor
     * into the file and clears the compiled name.
     */
    private void initEditor() {
        if (savedState != null)
            editor.restoreState(savedState);
        editor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasCompletionPopup())
                    hideCompletion();
            }
        });
        editor.setChangeListener(new CodeEditText.ChangeListener() {
            @Override
            public void onChanged() {
                project.setModified(true);
                project.getCurrentSourceFile().setModified(true);
                log.error("Settings program text in project");
                project.getCurrentSourceFile().setProgram(editor.getText().toString(), editor.getSelectionStart());
                // Clearing the compiled name makes canRunProject refuse to run until the next
                // successful compile.
                compiledClassName = null;
                updateTitle();
                updateTabTitles();
            }
        });
        loadEditorKeyCodes();
        loadCodeCompleteDirection();
        updateEditorEnabled();
    }

    private boolean hasCompletionPopup() {
        return popupAnchor != null;
    }

    /**
     * Reads the placement preference as an ordinal string, defaulting to
     * SettingsActivity.defaultCodeCompleteDirection.
     */
    private void loadCodeCompleteDirection() {
        SharedPreferences prefs = SettingsActivity.getAppPreferences(this);
        String key = getString(R.string.Settings_cc_direction_key);
        completeDirection = CodeCompleteDirection.findByValue(prefs.getString(key, String.valueOf(SettingsActivity.defaultCodeCompleteDirection)));
    }

    /**
     * Rebuilds the editor's input rules from preferences: brace and parenthesis pairing,
     * auto-indent on Enter, and completion after '.', '->' and '::'. The rule list is cleared
     * first, so repeated calls do not stack duplicate rules.
     */
    private void loadEditorKeyCodes() {
        editor.getKeyCodes().clear();

        SharedPreferences prefs = SettingsActivity.getAppPreferences(this);
        boolean autopairing = prefs.getBoolean(getString(R.string.Settings_autopairing_key), true);
        boolean autoindent = prefs.getBoolean(getString(R.string.Settings_autoindent_key), true);
        boolean autocompleteAfterDot = prefs.getBoolean(getString(R.string.Settings_cc_dot_key), true);
        boolean autocompleteAfterArrow = prefs.getBoolean(getString(R.string.Settings_cc_arrow_key), true);
        boolean autocompleteAfterAutocompleteKey = prefs.getBoolean(getString(R.string.Settings_cc_semicolon_key), true);

        if (autopairing) {
            editor.getKeyCodes().add(new CharRule(new TriggerRule.Listener() {
                @Override
                public boolean onTrigger(int start, Rule rule) {
                    // Typing '{' inserts '}' after the cursor and leaves the cursor between the
                    // two.
                    return insertText("}");
                }
            }, '{'));

            editor.getKeyCodes().add(new CharRule(new TriggerRule.Listener() {
                @Override
                public boolean onTrigger(int start, Rule rule) {
                    return insertText(")");
                }
            }, '('));
        }

        // Enter is handled by handleEnterKey only when auto-indent is on.
        if (autoindent) {
            editor.getKeyCodes().add(new CharRule(new TriggerRule.Listener() {
                @Override
                public boolean onTrigger(int start, Rule rule) {
                    return handleEnterKey();
                }
            }, '\n'));
        }

        if (autocompleteAfterDot) {
            editor.getKeyCodes().add(new CharRule(new TriggerRule.Listener() {
                @Override
                public boolean onTrigger(int start, Rule rule) {
                    // Completion waits until the engine is idle and then runs off the UI thread,
                    // through runWhenIdle.
                    runWhenIdle(completeAfterDot);
                    return true;
                }
            }, '.'));
        }

        if (autocompleteAfterArrow) {
            editor.getKeyCodes().add(new SuffixRule(new TriggerRule.Listener() {
                @Override
                public boolean onTrigger(int start, Rule rule) {
                    runWhenIdle(completeAfterArrow);
                    return true;
                }
            }, "->"));
        }

        if (autocompleteAfterAutocompleteKey) {
            editor.getKeyCodes().add(new SuffixRule(new TriggerRule.Listener() {
                @Override
                public boolean onTrigger(int start, Rule rule) {
                    runWhenIdle(autocompleteRunnable);
                    return true;
                }
            }, "::"));
        }

        completionMaxVisible = prefs.getInt(SettingsActivity.ccItemsCountKey, 3);

        // track inserted/removed text when popup is shown
        editor.getKeyCodes().add(new EditorChangeListener());
    }

    // filters the shown completion list by the text typed since the completion started
    private void onTextInserted(CharSequence text, int insertStart) {
        // For a popup started at offset 40 with the insertion now ending at 43, the three
        // characters in between become the filter.
        CharSequence filterText = text.subSequence(completionStartPosition, insertStart);

        if (filterCompletionItems(filterText) == 0) { // hide completion list when empty
            hideCompletion();
        } else {
            // The popup is measured again for the filtered count and shown with the same view.
            // showCompletionPopup removes the old placement before adding the new one.
            Point size = measureListHeight(completionList, completionMaxVisible);
            ViewAnchor updatedPopup = new ViewAnchor(popupAnchor.view, size);
            showCompletionPopup(updatedPopup);
        }
    }

    private Point getCursorPoint() {
        return editor.getCursorPositionXY();
    }

    // sizes the list to show at most maxVisible items and returns the resulting size
    public static Point measureListHeight(ListView listView, int maxVisible) {
        ListAdapter adapter = listView.getAdapter();

        // The height is the sum of the measured row heights plus the dividers between rows. Three
        // rows of 40 px with a 1 px divider give 120 + 2 = 122.
        int visible = Math.min(adapter.getCount(), maxVisible);
        int totalHeight = 0;

        for (int i = 0; i < visible; i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (params == null) {
            // Without layout params, a match-parent placeholder is created, and its height is
            // overwritten just below.
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 250);
        }
        params.height = totalHeight + (listView.getDividerHeight() * (visible - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();

        // The width may be a layout constant rather than pixels. The layout methods take the width
        // from the editor and use only the height.
        return new Point(params.width, params.height);
    }

    /**
     * Inflates a new popup view, fills its list and measures it. The returned anchor carries the
     * view and its measured size.
     */
    private ViewAnchor createCompletionPopup(List<CompletionResult> entries) {
        View view = getLayoutInflater().inflate(R.layout.codecomplete_window, null);
        bindCompletionList(view, entries);
        Point size = prepareCompletionList(entries);
        return new ViewAnchor(view, size);
    }

    /**
     * Replaces the text typed since the completion started with the chosen entry's typed text.
     */
    private AdapterView.OnItemClickListener completionClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String typedText = "";
            // When several chunks are TypedText the last one wins. With none, an empty string
            // replaces the typed prefix.
            for (CompletionChunk chunk : completionAdapter.getItem(position).getEntity().getChunks()) {
                // chunk kind 1 is TypedText
                if (chunk.getKind() == 1) {
                    typedText = chunk.getText();
                }
            }
            // Start and end are read before hideCompletion resets completionStartPosition to 0.
            int start = completionStartPosition;
            int end = editor.getSelectionEnd();
            hideCompletion();
            editor.getText().replace(start, end, typedText);
        }
    };

    private Point prepareCompletionList(List<CompletionResult> entries) {
        completionList.setOnItemClickListener(completionClickListener);
        return measureListHeight(completionList, completionMaxVisible);
    }

    /**
     * Replaces the adapter with one over the matching items and returns how many matched. A count
     * of zero makes onTextInserted close the popup.
     */
    private int filterCompletionItems(CharSequence search) {
        List<CodeCompleteItem> result = completer.filterItems(search);
        completionAdapter = new CodeCompleteAdapter(this, result, iconSet);
        completionList.setAdapter(completionAdapter);
        return result.size();
    }

    /**
     * Each result becomes a row titled with the formatter's themed text. The filter is built from
     * the full row list and linked with the adapter.
     */
    private void bindCompletionList(View popupView, List<CompletionResult> entries) {
        completionList = (ListView) popupView.findViewById(R.id.Autocomplete_list);

        List<CodeCompleteItem> items = new ArrayList<>();
        for (CompletionResult entry : entries) {
            CodeCompleteItem item = new CodeCompleteItem();
            item.setTitle(completionFormatter.formatSpannable(entry));
            item.setEntity(entry);
            items.add(item);
        }
        completionAdapter = new CodeCompleteAdapter(popupView.getContext(), items, iconSet);
        completer = new CompletionFilter(items, completionAdapter);
        completionAdapter.setFilter(completer);
        completionList.setAdapter(completionAdapter);
    }

    /**
     * Records the start offset where it is called, which is off the UI thread when runWhenIdle
     * started it. The toast for an empty result and the popup creation are posted to the UI
     * thread.
     */
    private void showCompletion(final List<CompletionResult> entries) {
        completionStartPosition = editor.getSelectionEnd();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (entries == null || entries.size() == 0) {
                    Toast.makeText(MainActivity.this, R.string.Autocomplete_empty, Toast.LENGTH_LONG).show();
                }
            }
        });

        if (entries != null && entries.size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final ViewAnchor popup = createCompletionPopup(entries);
                    // While the popup is open, deletions reach textChangeListener, so the filter
                    // follows backspace as well.
                    editor.setDeleteListener(textChangeListener);
                    // The cursor point is taken once, when the popup opens. Later refiltering
                    // reuses it for placement.
                    cursorPoint = getCursorPoint();
                    showCompletionPopup(popup);
                }
            });
        }
    }

    /**
     * Full editor width, placed so the popup's bottom edge meets the cursor's y. A 122 px popup
     * with the cursor at y 400 gets a top margin of 278.
     */
    private RelativeLayout.LayoutParams layoutAbove(ViewAnchor popup) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(editor.getWidth(), popup.point.y);
        params.leftMargin = 0;
        params.topMargin = cursorPoint.y - popup.point.y;
        return params;
    }

    /**
     * Placed one line below the cursor's y. With y 100 and a line height of 30, the top margin is
     * 130.
     */
    private RelativeLayout.LayoutParams layoutBelow(ViewAnchor popup) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(editor.getWidth(), popup.point.y);
        params.leftMargin = 0;
        params.topMargin = cursorPoint.y + editor.getLineHeight();
        return params;
    }


    // if in the top - display below, otherwise above
    private RelativeLayout.LayoutParams layoutAuto(ViewAnchor popup) {
        // Compares with half the editor height. In an 800 px editor, a cursor at y 390 puts the
        // popup below and one at y 400 puts it above.
        return cursorPoint.y < editor.getHeight() / 2.0 ? layoutBelow(popup) : layoutAbove(popup);
    }

    private RelativeLayout.LayoutParams layoutByDirection(ViewAnchor popup) {
        RelativeLayout.LayoutParams params;
        if (completeDirection == CodeCompleteDirection.ABOVE) {
            params = layoutAbove(popup);
        } else if (completeDirection == CodeCompleteDirection.BELOW) {
            params = layoutBelow(popup);
        } else {
            params = layoutAuto(popup);
        }
        return params;
    }

    /**
     * Any popup already shown is removed before the new one is added, so editorContainer holds at
     * most one popup view.
     */
    private void showCompletionPopup(ViewAnchor popup) {
        RelativeLayout.LayoutParams params = layoutByDirection(popup);
        if (popupAnchor != null)
            editorContainer.removeView(popupAnchor.view);
        editorContainer.addView(popup.view, params);
        popupAnchor = popup;
    }

    /**
     * Resets all popup state. popupAnchor must not be null on entry, since its view is removed;
     * hasCompletionPopup checks exactly that field.
     */
    private void hideCompletion() {
        completionAdapter = null;
        completionStartPosition = 0;
        cursorPoint = null;
        editorContainer.removeView(popupAnchor.view);
        editor.setDeleteListener(null);
        popupAnchor = null;
        completionList = null;
        completer = null;
    }

    /**
     * A deletion before the start of completion closes the popup. Any other deletion refilters the
     * list up to where the deletion began.
     */
    private CodeEditText.DeleteListener textChangeListener = new CodeEditText.DeleteListener() {
        @Override
        public void onTextDeleted(CharSequence text, int start, int before, int count) {
            if (start < completionStartPosition)
                hideCompletion();
            else
                onTextInserted(text, start);
        }
    };

    private static final String[] fileFormatFilter = SOURCE_EXTENSIONS;

    private TutorialCode tutorialCode;
    private EntityTreeAdapter entityTreeAdapter;

    // tutorial tree:
    private TutorialTreeBuilder tutorialTreeBuilder;

    private boolean keyboardVisible = false;

    private Handler tinyKeyboardHandler = new Handler();
    private Runnable tinyKeyboardTask = new Runnable() {
        @Override
        public void run() {
            if (tinyKeyboardMode) {
                setTinyKeyboardVisible(tinyKeyboardMode);
            }
        }
    };

    private boolean settingsChanged = false;

    private Runnable applySettingsTask = new Runnable() {
        @Override
        public void run() {
            applyEditorSettings(true);
            loadEditorKeyCodes();
            loadCodeCompleteDirection();
        }
    };

    private boolean projectLoaded = false;

    private TutorialSectionStore tutorialSectionStore = new TutorialSectionStore();

    /**
     * Created with the activity on the UI thread. runWhenIdle posts its 100 ms idle checks here.
     */
    private Handler backgroundHandler = new Handler();

    /**
     * Free tutorial section openings. The post-increment check lets openings counted 0, 1 and 2
     * through and blocks from the fourth on.
     */
    private int freeTutorialLimit = 3;

    private class PositionedView {
        View view;
        Point position;

        public PositionedView(View view, Point position) {
            this.view = view;
            this.position = position;
        }
    }

    /**
     * After 100 ms, a task hits one of two cases. If the engine is parsing, it is handed over to
     * run after the parse. Otherwise it starts on a new thread, keeping completion off the UI
     * thread.
     */
    private void runWhenIdle(final Runnable runnable) {
        backgroundHandler.removeCallbacks(null, null);
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (engine.isParsing()) {
                    engine.setPendingRunnable(runnable);
                    return;
                }
                new Thread(runnable).start();
            }
        }, 100);
    }

    /**
     * Indents the line just started by Enter to the engine's nesting level at the newline. When
     * Enter was typed between '{' and '}', the closing brace also moves to its own line, one level
     * shallower, and the cursor stays on the indented middle line.
     */
    private boolean handleEnterKey() {
        int level;
        // The cursor sits after the newline just typed, so pos is that newline.
        int pos = editor.getSelectionEnd()-1;
        // A level of 0 or less means top level, and the method returns without inserting any
        // indentation.
        if ((level = engine.getLevel(pos))<=0) {
            return true;
        }

        // indent the new line
        editor.setHandleKeyCodeEvent(false);
        {
            boolean openedLine = false;
            // charAt(pos - 1) and charAt(pos + 1) look on both sides of the newline, and the
            // bounds check keeps both inside the text.
            if ((pos > 0) && ((pos < editor.getText().length() - 1))) {
                char previousChar = editor.getText().charAt(pos - 1);
                char currentChar = editor.getText().charAt(pos + 1);
                if ((previousChar == '{') && (currentChar == '}')) {
                    openedLine = true;
                }
            }
            editor.insertIndent(level);
            if (openedLine) {
                // endPos lies just after the inserted indent. With pos 10, level 2, a one-space
                // unit and a count of 4, it is 10 + 1 + 8 = 19.
                int endPos = pos + 1 + level * editor.getIndentString().length() * editor.getIndentCount();
                editor.getText().insert(endPos, "\n");
                // the closing brace goes one level less
                editor.insertIndent(level-1);
                editor.setSelection(endPos);
            }
        }
        editor.setHandleKeyCodeEvent(true);
        return true;
    }

    /**
     * Inserts text at the cursor with the input rules paused, so the insertion triggers no rule,
     * then puts the cursor back before it. A typed '(' therefore gets ')' right after the cursor.
     */
    private boolean insertText(String text) {
        int pos = editor.getSelectionEnd();
        editor.setHandleKeyCodeEvent(false);
        editor.getText().insert(pos, text);
        editor.setHandleKeyCodeEvent(true);
        editor.setSelection(pos);
        return true;
    }

    private List<Diagnostic> analysisDiagnostics = new ArrayList<>();

    /**
     * Applies a clang fix-it: its text replaces the range it names.
     */
    private DiagnosticAdapter.FixSelectedListener fixListener = new DiagnosticAdapter.FixSelectedListener() {
        @Override
        public void onFixSelected(Diagnostic diagnostic, int index) {
            // index picks one of the diagnostic's fixes. The editor page is shown first so the
            // change is visible.
            Fix fix = diagnostic.getFixes()[index];
            showEditorPage();
            editor.getText().replace(fix.getStartLocation().getOffset(), fix.getEndLocation().getOffset(), fix.getMessage());
        }
    };

    /**
     * Binds the diagnostics list to the diagnostics field, so callbacks that refill that list and
     * notify the adapter update this view. Tapping a row moves the cursor to the diagnostic's
     * offset, and choosing a fix applies it.
     */
    private void initErrorList() {
        diagnosticsAdapter = new DiagnosticAdapter(this, diagnostics);
        diagnosticsAdapter.setTheme(editor.getTheme());
        diagnosticsAdapter.setListener(fixListener);
        diagnosticsList.setBackgroundColor(editor.getTheme().getBackgroundColor());
        diagnosticsList.setAdapter(diagnosticsAdapter);
        diagnosticsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Diagnostic entity = (Diagnostic) diagnosticsAdapter.getItem(position);
                showEditorPage();
                setCursorPosition(entity.getLocation().getOffset());
            }
        });
    }

    /**
     * Same pattern for analysis results, except that tapping a row scrolls the editor to the
     * reported line instead of moving to an offset.
     */
    private void initWarningList() {
        analysisAdapter = new DiagnosticAdapter(this, analysisDiagnostics);
        analysisAdapter.setTheme(editor.getTheme());
        analyzeList.setBackgroundColor(editor.getTheme().getBackgroundColor());
        analyzeList.setAdapter(analysisAdapter);
        analyzeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Diagnostic entity = (Diagnostic) analysisAdapter.getItem(position);
                showEditorPage();
                scrollEditorTo(entity.getLocation().getLine());
            }
        });
    }

    private void initTrees() {
        initSourceTree();
        initTutorialTree();
    }

    /**
     * Builds the tutorial tree. A tap opens the section, counting free openings when tutorials are
     * not bought, and from the fourth free opening on it shows the purchase dialog instead.
     */
    private void initTutorialTree() {
        tutorialTreeState = new InMemoryTreeStateManager<>();
        tutorialTreeBuilder = new TutorialTreeBuilder(new pl.polidea.treeview.TreeBuilder<TutorialSection>(tutorialTreeState));
        tutorialTreeAdapter = new TutorialTreeAdapter(this, tutorialTreeState, 32);
        tutorialTreeAdapter.setClickListener(new TutorialTreeAdapter.TreeItemClickListener() {
            @Override
            public void onTreeItemClick(TreeNodeInfo<TutorialSection> treeNode) {
                if (!App.getInstance().getPremiumFeature().isPurchased(Feature.TUTORIALS)) {
                    // Tapping a section counts against the same free openings as the previous and
                    // next buttons.
                    if (exampleSectionsOpenings++ >= freeTutorialLimit) {
                        showTutorialsFeature();
                        return;
                    }
                }
                openTutorialSection(treeNode.getId());
            }
        });
        tutorialTreeAdapter.setTheme(editor.getTheme());
        treeView.setAdapter(tutorialTreeAdapter);
        treeView.setCollapsible(true);
        treeView.setCollapsedDrawable(getResources().getDrawable(R.drawable.ic_expand_more_white_18dp));
        treeView.setExpandedDrawable(getResources().getDrawable(R.drawable.ic_expand_less_white_18dp));

    }

    /**
     * Navigator tree of engine entities, listed in their original order with types and parameters.
     * A tap moves the cursor to the entity's offset. The adapter uses the engine as its
     * highlighter and shares iconSet with the completion popup.
     */
    private void initSourceTree() {
        entityTreeState = new InMemoryTreeStateManager<Entity>();
        entityTreeBuilder = new TreeBuilder(new pl.polidea.treeview.TreeBuilder<Entity>(entityTreeState));
        entityTreeAdapter  = new EntityTreeAdapter(this, entityTreeState, 32);
        entityTreeAdapter.setClickListener(new EntityTreeAdapter.ClickListener() {
            @Override
            public void onNodeClicked(TreeNodeInfo<Entity> treeNode) {
                showEditorPage();
                setCursorPosition(treeNode.getId().getLocation().getOffset());
            }
        });
        entityTreeAdapter.setIconProvider(new EntityTreeAdapter.IconProvider() {
            @Override
            public int getIcon(Entity entity) {
                return iconSet.getIconResource(entity.getCursorKind());
            }
        });
        TreeBuildConfiguration configuration = new TreeBuildConfiguration();
        configuration.showTypes = true;
        configuration.sortType = TreeBuildConfiguration.SortType.AsIs;
        configuration.showParameters = true;
        entityTreeAdapter.setConfiguration(configuration);
        entityTreeAdapter.setTheme(editor.getTheme());
        entityTreeAdapter.setHighlighter(engine);
        navigatorTree.setAdapter(entityTreeAdapter);
        navigatorTree.setCollapsible(true);

        entityTreeBuilder.setConfiguration(configuration);
        navigatorTree.setCollapsedDrawable(getResources().getDrawable(R.drawable.ic_expand_more_white_18dp));
        navigatorTree.setExpandedDrawable(getResources().getDrawable(R.drawable.ic_expand_less_white_18dp));
    }

    /**
     * Makes a section current and records its id in a .tmp file named after the module's install
     * folder. It then shows the section's HTML and its lesson sources. The project must be a
     * TutorialProject, and the compiled name is cleared because the code changes.
     */
    private void openTutorialSection(TutorialSection tutorialSection) {
        compiledClassName = null;
        final Module module = App.getInstance().getRepository().getBestAccording(project.getSettings().getLearnModuleId());

        ((TutorialProject)project).setCurrentSection(tutorialSection);
        tutorialTreeAdapter.setSelectedSection(tutorialSection);

        try {
            File tutorialsInstallPath = module.getInstallPath();
            tutorialSectionStore.saveCurrentSectionId(
                    project.getFileSystemFactory(),
                    new AbsolutePathId(tutorialsInstallPath.getAbsolutePath()),
                    tutorialsInstallPath.getName() + ".tmp",
                    tutorialSection.getId());
        } catch (FileSystemException e) {
            e.printStackTrace();
            log.error("failed to load last section id",e);
        }

        showTutorialPage();
        loadTutorialHtml(tutorialSection, module);
        updateLessonSources(tutorialSection);
    }

    /**
     * Choosing another snippet in the spinner loads it as the project's source. Choosing the
     * current one returns early in openTutorialCode.
     */
    private AdapterView.OnItemSelectedListener tutorialSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            openTutorialCode(lessonSourceAdapter.getItem(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * For a lesson with sources, the first source opens and the spinner appears only when there
     * are two or more. A lesson without sources hides the editor and clears diagnostics. A section
     * that is not a lesson just hides the editor.
     */
    private void updateLessonSources(TutorialSection section) {
        if (section instanceof TutorialLesson) {
            TutorialLesson lesson = (TutorialLesson)section;
            codeSnippetSpinner.setVisibility(lesson.getSources()==null||lesson.getSources().size()<=1 ? View.GONE : View.VISIBLE);
            if ((lesson.getSources()!=null) && (lesson.getSources().size() > 0)) {
                // The first source opens before the spinner gets its adapter. The selection
                // listener attached afterwards may report position 0, which openTutorialCode skips
                // as already current.
                openTutorialCode((TutorialCode) lesson.getSources().get(0));
                lessonSourceAdapter = new TutorialCodeAdapter(this, lesson.getSources());
                lessonSourceAdapter.setTheme(editor.getTheme());
                codeSnippetSpinner.setAdapter(lessonSourceAdapter);
                codeSnippetSpinner.setOnItemSelectedListener(tutorialSelectListener);
                showEditorSection();
            } else {
                lessonSourceAdapter = null;
                codeSnippetSpinner.setAdapter(null);
                hideEditorSection();
                diagnostics.clear();
                diagnosticsAdapter.notifyDataSetChanged();
            }
        } else {
            hideEditorSection();
        }
    }

    /**
     * Reads the section's HTML, index.html when none is named, from the module. It replaces {path}
     * with a file URL of the HTML's folder, wraps the result in a page styled from the editor
     * theme and loads it into the web view. Any failure shows a toast, and the previous page
     * stays.
     */
    private void loadTutorialHtml(TutorialSection section, Module module) {
        try {
            String sectionPath = section.getTutorialPath()!=null ? section.getTutorialPath() : "index.html";
            IPathId sectionId = resolveSectionPath(module.getInstallPath(), section, sectionPath);

            FileSystem fs = fileSystemFactory.build();
            // The path is resolved through the project's file system, while the file is read
            // through the local one.
            AbsolutePathId filePathId = new AbsolutePathId(sectionId.getAbsolutePath(project.getFileSystem()));
            FileContent content = fs.getFile(filePathId);
            String htmlPath = fs.getParentPath(filePathId);

            String data = content.read();
            String textColor = toHexColor(editor.getTheme().getTextColor());
            String backgroundColor = toHexColor(editor.getTheme().getBackgroundColor());
            // Source cells get the text color at 20 percent opacity. For example, text 0xFFE0E0E0
            // gives rgba(224,224,224, .2).
            String sourceColor = MessageFormat.format("rgba({0},{1},{2}, .2)", Color.red(editor.getTheme().getTextColor()), Color.green(editor.getTheme().getTextColor()), Color.blue(editor.getTheme().getTextColor()));
            String numberColor = toHexColor(editor.getTheme().getTokenKindColor(HighlightTokenKind.NUMBER));
            String outputColor = toHexColor(editor.getTheme().getTokenKindColor(HighlightTokenKind.COMMENT));

            String[] chunks;
            // Each path segment is URL-encoded on its own, with '+' turned into %20, so slashes
            // stay separators. For example, /a/b c becomes /a/b%20c.
            chunks = htmlPath.split("/");
            StringBuilder htmlPathWithEscapedSpaces = new StringBuilder();
            for (int i=0; i < chunks.length; i++) {
                if (i > 0) {
                    htmlPathWithEscapedSpaces.append("/");
                }
                htmlPathWithEscapedSpaces.append(URLEncoder.encode(chunks[i],"utf-8").replace("+", "%20"));
            }

            String htmlWithEscapedSpaces = data.replace("{path}", "file://"+htmlPathWithEscapedSpaces.toString());
            String html;
            html = "<html>" +
                    "<head>" +
                    "<style type=\"text/css\">" +
                    "body{color: "+textColor+"; background-color: "+backgroundColor+";}" +
                    "td.rownum{ color: " + numberColor +";}" +
                    "td.source{ background-color: " + sourceColor +";}" +
                    "td.output{ color: " + outputColor +";}" +
                    "</style>" +
                    "</head>" +
                    "<body>"+htmlWithEscapedSpaces+"</body>" +
                    "</html>";
            webView.setBackgroundColor(editor.getTheme().getBackgroundColor());
            webView.clearCache(true);
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            webView.invalidate();
            webView.scrollTo(0, 0);
        } catch (Exception e) {
            Toast.makeText(this, R.string.failedOpenTutorialSection, Toast.LENGTH_SHORT).show();
        }
    }

    private Handler delayHandler = new Handler();
    /**
     * Retries openTutorialCode with the snippet kept in tutorialCode, posted while the engine is
     * busy.
     */
    private Runnable openCodeTask = new Runnable() {
        @Override
        public void run() {
            openTutorialCode(tutorialCode);
        }
    };

    /**
     * Replaces the tutorial project's source with the chosen snippet. The current file is dropped
     * and the engine cleared, the snippet is copied into the project folder as the project name
     * plus .c or .cpp according to the module language, made the primary file, and opened in the
     * editor. While the engine is busy it retries every 50 ms.
     */
    private void openTutorialCode(TutorialCode tutorialCode) {
        TutorialSection section = ((TutorialProject)project).getCurrentSection();
        TutorialLesson lesson = (TutorialLesson)section;

        // The snippet is already current, so there is nothing to do.
        if ((lesson.getCurrentCode()!=null) && (lesson.getCurrentCode().equals(tutorialCode)) ) {
            return;
        }
        if (engine.isBusy()) {
            this.tutorialCode = tutorialCode;
            // Removing the earlier callback keeps one retry pending, for the snippet chosen last.
            delayHandler.removeCallbacks(openCodeTask);
            delayHandler.postDelayed(openCodeTask,50);
            log.warn("waiting smart engine to finish current code");
            return;
        }

        lesson.setCurrentCode(tutorialCode);
        log.warn("settings tutorial code "+tutorialCode);

        if (project.getCurrentSourceFile()!=null) {
            project.getCurrentSourceFile().setChangeListener(null);
            project.removeCode(project.getCurrentSourceFile());
            engine.clear();
        }

        Module module = App.getInstance().getRepository().getBestAccording(project.getSettings().getLearnModuleId());
        IPathId sourcePath = resolveSectionPath(module.getInstallPath(), section, tutorialCode.getPath());
        try {
            FileSystem fs = fileSystemFactory.build();
            FileContent content = fs.getFile(sourcePath);
            String text = content.read();

            String fileExt = ((LearnModule)module).getLanguage().equalsIgnoreCase("c") ? ".c" : ".cpp";
            String fileName = ((SourceProject)project).getName() + fileExt;
            ChildPathId fileId = new ChildPathId(project.getFolderPath(), fileName);
            // A file of that name left by another snippet is removed before the new text is
            // written.
            if (fs.exists(fileId)) {
                fs.delete(fileId);
            }
            FileContent destinationFile = fs.createFile(project.getFolderPath(), fileName);
            destinationFile.write(text);
            project.insertCode(fileName, true);
            project.setCurrentIndex(0);
            project.setPrimaryFile(project.getFolderPath(), fileName, true);
        } catch (FileSystemException ex) {
            log.error("",ex);
            return;
        }
        // false reaches applyEditorSettings, so the theme is not applied again for each snippet.
        openAsSourceCodeProject(false);
    }

    private void showEditorSection() {
        setSectionVisible(TopSection.EDITOR_SECTION, true);
    }

    private void hideEditorSection() {
        setSectionVisible(TopSection.EDITOR_SECTION, false);
    }

    /**
     * Prepends character until s is at least length long. padLeft("f", 2, "0") gives "0f".
     */
    private String padLeft(String s, int length, String character) {
        StringBuilder sb = new StringBuilder(s);
        for (; sb.length()<length;) {
            sb.insert(0,character);
        }
        return sb.toString();
    }

    private String padToTwoDigits(String s) {
        return padLeft(s,2,"0");
    }

    /**
     * Formats the RGB channels as #rrggbb in lowercase and drops alpha. 0xFF0A0B0C gives #0a0b0c.
     */
    private String toHexColor(int color) {
        return MessageFormat.format("#{0}{1}{2}", padToTwoDigits(Integer.toHexString(Color.red(color))), padToTwoDigits(Integer.toHexString(Color.green(color))), padToTwoDigits(Integer.toHexString(Color.blue(color))));
    }

    /**
     * Builds the path of a file inside a section. The file goes into the list first, then each
     * section's path going up to the root, and the list is applied in reverse. For a root section
     * 'intro' containing 'loops' and the file 'a.cpp', the result is install/intro/loops/a.cpp.
     * Sections with a null or empty path add no segment.
     */
    private IPathId resolveSectionPath(File tutorialsInstallPath, TutorialSection section, String path) {
        List<String> resources = new ArrayList<String>();
        resources.add(path);
        while (section!=null) {
            if ((section.getPath()!=null) && (section.getPath().length()>0)) {
                resources.add(section.getPath());
            }
            section = section.getParent();
        }
        IPathId pathId = new AbsolutePathId(tutorialsInstallPath.getAbsolutePath());
        for (int i=resources.size()-1; i>=0; i--) {
            pathId = new ChildPathId(pathId, resources.get(i));
        }
        return pathId;
    }

    /**
     * The top pager exists only in the tabbed layout, so in the split layout these page switches
     * do nothing.
     */
    private void setPageSafely(ViewPager pager, int page) {
        if (pager!=null) {
            pager.setCurrentItem(page);
        }
    }

    /**
     * Fixed indexes 0, 1 and 2 into the pages currently enabled in the top pager.
     */
    private void showEditorPage() {
        setPageSafely(viewPager, 2);
        editor.requestFocus();
    }

    private void showTutorialPage() {
        setPageSafely(viewPager, 1);
    }

    private void showNavigatorPage() {
        setPageSafely(viewPager, 0);
    }

    /**
     * Bottom pager indexes follow the order of its pages: 0 diagnostics, 1 analysis, 2 output.
     */
    private void showDiagnosticsPage() {
        setPageSafely(bottomContentPager, 0);
    }

    private void showAnalysisPage() {
        setPageSafely(bottomContentPager, 1);
    }

    private void showOutputPage() {
        setPageSafely(bottomContentPager, 2);
    }

    /**
     * The editor accepts input only while a project is open.
     */
    private void updateEditorEnabled() {
        boolean editorEnabled = project!=null;
        editor.setEnabled(editorEnabled);
    }

    /**
     * Once unsaved changes are confirmed or there are none, closes the project and then either
     * creates a dated C++ project right away (cpp true) or asks for a name and language.
     */
    private void promptNewProject(final boolean cpp) {
        confirmClose(new Runnable() {
            @Override
            public void run() {
                closeProject();
                if (cpp) {
                    createProjectFromPrompt();
                } else {
                    showNewProjectDialog();
                }
            }
        });
    }

    /**
     * The positive button creates a C++ project and the neutral one a C project. An empty name
     * does nothing. Focus moves to the input once the dialog is shown.
     */
    private void showNewProjectDialog() {
        final EditText input = new EditText(this);
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppThemeDialog)
            .setCancelable(true)
            .setTitle(R.string.Main_newDialog_title)
            .setView(input)
            .setPositiveButton(R.string.Main_cppProject, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (input.getText().length()!=0) {
                        createProject(input.getText().toString(),true);
                    }
                }
            })
            .setNeutralButton(R.string.Main_cProject, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (input.getText().length() != 0) {
                        createProject(input.getText().toString(), false);
                    }
                }
            })
            .setCancelable(true)
            .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                input.requestFocus();
            }
        });
        dialog.show();
    }

    /**
     * Creates an empty source file named after the project in a new project folder, then opens it.
     * 'My App.cpp' with cpp true gives folder MyApp with MyApp.cpp. An existing folder of that
     * name shows a toast and creates nothing.
     */
    private void createProject(String projectName, boolean cpp) {
        String name = sanitizeProjectName(projectName);
        File dir = new File(App.getInstance().getProjectsDir(), name);
        if (dir.exists()) {
            Toast.makeText(this, MessageFormat.format(getString(R.string.Main_projectExists), name), Toast.LENGTH_LONG).show();
            return;
        }

        dir.mkdirs();
        String fileName = name + (cpp?".cpp":".c");
        File file = new File(dir.getAbsolutePath(), fileName);
        try {
            new FileOutputStream(file).close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        createProjectAt(dir.getAbsolutePath(), fileName);
    }

    /**
     * Drops a trailing .c or .cpp, ignoring case, then removes every run of non-word characters.
     * 'My App.cpp' becomes 'MyApp', and a name made only of symbols becomes empty.
     */
    private String sanitizeProjectName(String projectName) {
        String lowerName = projectName.toLowerCase();
        if (lowerName.endsWith(".c")) {
            projectName = projectName.substring(0, projectName.length()-2);
        }
        if (lowerName.endsWith(".cpp")) {
            projectName = projectName.substring(0, projectName.length()-4);
        }
        projectName = projectName.replaceAll("\\W+", "");
        projectName = projectName.replace("[^a-zA-Z0-9_]+","");
        return projectName;
    }

    /**
     * Opens the folder and file on the local file system without requiring the file to exist.
     * Failures are logged.
     */
    private void createProjectAt(String path, String filePath) {
        try {
            openProject(new AbsolutePathId(path), filePath, fileSystemFactory,false, null);
        } catch (Exception e) {
            log.error("Failed to create new project", e);
        }
    }

    /**
     * Creates the next dated project and opens it. createProjectFile returns null once all 26
     * names for the day are taken, and any exception on this path is only logged.
     */
    private void createProjectFromPrompt() {
        try {
            String[] sourcePositionAndName = createProjectFile();
            createProjectAt(sourcePositionAndName[0], sourcePositionAndName[1]);
        } catch (Exception e) {
            log.error("Failed to create new project", e);
        }
    }

    /**
     * Runs the action directly when no project is open or it is unmodified. For a modified project
     * it runs only after a yes, and a no does nothing.
     */
    public void confirmClose(final Runnable onConfirmed) {
        String message = getString(R.string.modified_close_confirmation);
        confirmAction(message, onConfirmed, onConfirmed);
    }

    /**
     * onConfirmed runs after a yes on a modified project. onCanceled runs at once, without a
     * dialog, when there is nothing modified. A no runs neither.
     */
    private void confirmAction(String message, final Runnable onConfirmed, final Runnable onCanceled) {

        confirmClose(message, onConfirmed, onCanceled, null);
    }

    private static Map<Class, Integer> fileSystemNameIds;

    private TreeBuilder entityTreeBuilder;

    /**
     * Ordinals index the top pager's pages and titles. Reordering the constants changes which page
     * setSectionVisible toggles.
     */
    private enum TopSection {
        NAVIGATOR_SECTION, TUTORIAL_NAVIGATOR_SECTION, TUTORIAL_SECTION, EDITOR_SECTION
    }

    /**
     * The three completion tasks run off the UI thread through runWhenIdle. Each asks the engine
     * for candidates at the cursor and passes them to showCompletion.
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

    private static NumberFormat numberFormat;
    private static int formatDigits;
    private static boolean dialogShowing;
    private boolean stateRestored = false;

    /**
     * This method is used for not to create new instance of NumberFormat all the time.
     */
    public static String formatNumber(int number, int digits) {
        // The cached format is rebuilt when digits change or dialogShowing is set. Grouping is off
        // and a minimum width applies, so formatNumber(7, 2) gives "07".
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
        File projectsDir = App.getInstance().getProjectsDir();

        Calendar date = Calendar.getInstance();

        int day = date.get(Calendar.DAY_OF_MONTH);
        int month = date.get(Calendar.MONTH);

        String monthName = monthNames[month];

        String dayPart = formatNumber(day, 2);

        // The prefix is the month abbreviation from monthNames followed by the day padded to two
        // digits.
        String projectNamePrefix = monthName + dayPart;

        int charCode = 97;

        // Suffix letters run from a to z. The first free project_<prefix><letter> gets a folder
        // and an empty .cpp file. With all 26 taken, the loop ends and null is returned.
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
     * Initialises the engine and extracts the bundled themes. Any throwable returns false, which
     * makes onCreate fall back to running the installer.
     */
    private boolean initSdk() {
        try {
            initEngine();
            extractThemes();

            return true;
        } catch (Throwable e) {
            log.error("Failed to initialize sdk", e);
            return false;
        }
    }

    /**
     * Copies the four bundled themes into the themes folder, skipping files that already exist, so
     * an existing file is never overwritten. A failure shows a toast and ends the loop.
     */
    private void extractThemes() {
        IndexedText[] themes = new IndexedText[]{
                new IndexedText(R.raw.default_adt, "Default.adt"),
                new IndexedText(R.raw.darcula_adt, "Darcula.adt"),
                new IndexedText(R.raw.solarized_adt, "Solarized.adt"),
                new IndexedText(R.raw.xcode_adt, "Xcode.adt"),
        };

        try {
            StreamCopier copier = new StreamCopier();

            for (IndexedText theme : themes) {
                File file = new File(App.getInstance().getThemesDir(), theme.getText());
                if (!file.exists())
                copier.copy(getResources().openRawResource(theme.getIndex()), file);
            }
        } catch (Throwable e) {
            Toast.makeText(this, R.string.Theme_failed_extract, Toast.LENGTH_LONG).show();
        }
    }

    private void showDiagnosticsPageDelayed() {
        // The handler was created with the activity, so the diagnostics page is shown on
        // that thread two seconds later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showDiagnosticsPage();
            }
        }, 2000);
    }

    /**
     * Rule that clears the engine's pending runnable on any input, so a completion waiting for a
     * parse is dropped once more text arrives.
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

    private void closeProjectWithConfirm() {
        confirmClose(new Runnable() {
            @Override
            public void run() {
                closeProject();
            }
        });
    }

    /**
     * Asks only when a project is open and modified: yes runs onConfirm, and no runs onCancel if
     * one is given. Otherwise the dialog is skipped and otherwise runs at once.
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

    /**
     * The open dialog follows closing on both paths. A modified project needs a yes first, and a
     * no leaves it open.
     */
    private void closeAndShowOpenDialog(final IFileSystemFactory factory, final SerializableRunnable runOnReady) {
        Runnable closeAndOpen = new Runnable() {
            @Override
            public void run() {
                closeProject();
                showOpenDialog(factory, runOnReady);
            }
        };
        confirmAction(getString(R.string.modified_close_confirmation), closeAndOpen, closeAndOpen);
    }

    /**
     * Starts the file picker only when the file system is ready. Otherwise sign-in starts and
     * runOnReady is kept to come back here. Local browsing starts at the app's root folder, and
     * only .c and .cpp files are offered. The choice returns as REQUEST_OPEN_PROJECT.
     */
    private void showOpenDialog(IFileSystemFactory factory, SerializableRunnable runOnReady) {
        if (ensureFileSystemReady(factory, runOnReady)) {
            Intent intent = new Intent(this, FileDialogActivity.class);
            if (factory instanceof JavaFileSystemFactory) {
                intent.putExtra("START_PATH", new AbsolutePathId(App.getInstance().getRootDir().getAbsolutePath()));
            }
            intent.putExtra("SELECTION_MODE", 1);
            intent.putExtra("TITLE", MessageFormat.format(getString(R.string.Main_openDialog_title), getFileSystemName(factory)));
            intent.putExtra("CAN_SELECT_DIR", false);
            intent.putExtra("FORMAT_FILTER", fileFormatFilter);
            intent.putExtra("COLOR_STATE_LIST", getResources().getColorStateList(R.color.folder_color));
            intent.putExtra("FILE_SYSTEM_FACTORY", factory);
            intent.putExtra("PROGRESS_DIALOG_FACTORY", progressDialogFactory);
            // The chosen file comes back through onActivityResult with REQUEST_OPEN_PROJECT.
            startActivityForResult(intent, REQUEST_OPEN_PROJECT);
        }
    }

    /**
     * Looks the display name up by the factory's exact class.
     */
    public static String getFileSystemName(IFileSystemFactory factory) {
        return App.getInstance().getString(getFileSystemNameIds().get(factory.getClass()));
    }

    /**
     * Built on first use and shared through the static field by all instances.
     */
    private static Map<Class, Integer> getFileSystemNameIds() {
        if (fileSystemNameIds == null) {
            fileSystemNameIds = new HashMap<Class, Integer>();
            fileSystemNameIds.put(JavaFileSystemFactory.class, R.string.javaFileSystem);
            fileSystemNameIds.put(DropboxFileSystemFactory.class, R.string.dropboxFileSystem);
            fileSystemNameIds.put(GoogleDriveFileSystemFactory.class, R.string.googleDriveFileSystem);
        }
        return fileSystemNameIds;
    }

    /**
     * Tears down everything tied to the project: popup, lesson sources, editor text, both trees,
     * web page, both result lists and engine data. A local source project whose primary file
     * exists and whose sources are all empty is deleted, folder included. The project and compiled
     * name are then cleared and the UI reset. A file system error during cleanup is logged and
     * returns early, with project still set.
     */
    public void closeProject() {
        if (hasCompletionPopup()) {
            hideCompletion();
        }

        if (lessonSourceAdapter != null) {
            lessonSourceAdapter.clear();
            lessonSourceAdapter.notifyDataSetChanged();
        }
        // Change events stay off, so clearing the text does not mark the closing project modified.
        // openAsSourceCodeProject switches them on again.
        editor.setFireChangeListener(false);
        editor.clearText();
        entityTreeBuilder.reset();
        entityTreeAdapter.notifyDataSetChanged();
        navigatorTree.invalidate();

        tutorialTreeBuilder.clear();
        tutorialTreeAdapter.notifyDataSetChanged();
        treeView.invalidate();

        webView.clearView();

        diagnostics.clear();
        diagnosticsAdapter.notifyDataSetChanged();
        analysisDiagnostics.clear();
        analysisAdapter.notifyDataSetChanged();

        engine.clear();

        try {
            if (project != null) {
                if (!(project instanceof TutorialProject)) {
                    if (project.getPrimaryFilePath() != null && project.getFileSystem() instanceof LocalFileSystem) {
                        if (project.getFileSystem().exists(project.getPrimaryFilePath())) {
                            // an untouched new project leaves no empty files behind
                            if (allSourcesEmpty()) {
                                for (int i = 0; i < project.getSourceFiles().size(); i++) {
                                    Document sourceFile = project.getSourceFiles().get(i);
                                    project.getFileSystem().delete(sourceFile.getFilePath());
                                }

                                // The folder is deleted after the files in it.
                                project.getFileSystem().delete(project.getFolderPath());
                            }
                        }
                    }
                }
            }
        } catch (FileSystemException e) {
            log.error("failed to close project", e);
            return;
        }

        // After this point every method sees no open project, which disables the editor and hides
        // the project menu items.
        project = null;
        compiledClassName = null;

        updateEditorEnabled();
        updateTitle();
        tabLayout.removeAllTabs();

        setMessage("");
        outputText.getText().clear();

        progressBar.setProgress(0);

        leftResizable.setVisibility(View.INVISIBLE);

        updateMenuItems();
        invalidateOptionsMenu();

        System.gc();
    }

    /**
     * True when no source file has any text. A null program counts as empty, and a project without
     * files counts as all empty.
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

    /**
     * Local projects show their bare title. Others get the file system's display name and a slash
     * in front.
     */
    public String getProjectTitle() {
        return (project.getFileSystemFactory() instanceof JavaFileSystemFactory ? "" : (getFileSystemName(project.getFileSystemFactory()) + "/")) + project.getTitle();
    }

    /**
     * A modified project gets a leading '*'. Both branches replace the title set on the first
     * line, and without a project the title becomes null.
     */
    private void updateTitle() {
        getSupportActionBar().setTitle(R.string.App_title);

        if (project != null) {
            getSupportActionBar().setTitle((project.isModified() ? "*" : "") + getProjectTitle());
        } else {
            getSupportActionBar().setTitle((CharSequence) null);
        }
    }

    /**
     * Tab i shows file i's title, with '*' when modified. Tabs exist only for two or more files,
     * so a single file is skipped.
     */
    private void updateTabTitles() {
        if (project != null) {
            if (project.getSourceFiles().size() > 1) {
                for (int i = 0; i < tabLayout.getTabCount(); ++i) {
                    tabLayout.getTabAt(i).setText((project.getSourceFiles().get(i).isModified() ? "*" : "") + project.getSourceFiles().get(i).getFileTitle());
                }
            }
        }
    }

    /**
     * The dialog is kept in currentDialog. A second call replaces the reference, and
     * dismissProgressDialog closes the one stored last.
     */
    private void showProgressDialog() {
        currentDialog = progressDialogFactory.build(this, null);
        progressDialogFactory.show(currentDialog);
    }

    private void dismissProgressDialog() {
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
    }

    /**
     * Opens a project on a worker thread. For a cloud factory each call first records a free use,
     * and over the quota the purchase dialog appears instead. An unready file system starts
     * sign-in and keeps runOnReady. With checkMustExist, a missing file loses its history entry
     * and gets a not-found toast. Otherwise ProjectOpener builds the project, and the UI updates
     * are posted back.
     */
    public void openProject(final IPathId path, final String name, final IFileSystemFactory factory, final boolean checkMustExist, final SerializableRunnable runOnReady) {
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

        threadFactory.buildThread(new Runnable() {

            @Override
            public void run() {
                try {
                    final FileSystem fileSystem = factory.build();

                    IPathId filePath = new ChildPathId(path, name);

                    if (checkMustExist && !fileSystem.exists(filePath)) {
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
                            // system just built for the project to open.
                            AbsolutePathId parent = (path instanceof AbsolutePathId) ? (AbsolutePathId) path : new AbsolutePathId(path.getAbsolutePath(fileSystem));
                            // The field is assigned on the worker thread. The UI steps posted next
                            // read it.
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

                    // This post follows the one in the success branch, so both run after a
                    // successful open. This one also closes the progress dialog, shows the left
                    // panel and refreshes the menu.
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

    /**
     * After an open, the engine takes the project's include and link paths, and the editor and the
     * title follow the project.
     */
    private void refreshProjectViews() {
        updateInclusions();
        updateEditorEnabled();
        updateTitle();
    }

    /**
     * A tutorial project shows its tree and opens its current section, or section 1 when none is
     * current. A source project opens in the editor with the entity navigator.
     */
    private void showProjectUi() {
        if (project instanceof TutorialProject) {
            showTutorialTree();

            TutorialProject tutorialProject = (TutorialProject) project;
            final TutorialSection section = tutorialProject.getCurrentSection() != null ? tutorialProject.getCurrentSection() : tutorialProject.getRoot().find(1);

            showTutorialNavigator();
            openTutorialSection(section);
        } else {
            showEditor(true);
            showNavigator();
        }

        updateMenuItems();
    }

    /**
     * Toolbar actions: save, compile and run need a project, and previous and next need a
     * tutorial. Items still null before buildMenu runs are skipped.
     */
    private void updateMenuItems() {
        boolean hasProject = project != null;
        boolean isTutorial = project != null && (project instanceof TutorialProject);

        if (saveActionItem != null) {
            saveActionItem.setVisible(hasProject);
        }
        if (prevSectionItem != null) {
            prevSectionItem.setVisible(isTutorial);
        }
        if (nextSectionItem != null) {
            nextSectionItem.setVisible(isTutorial);
        }
        if (compileItem != null) {
            compileItem.setVisible(hasProject);
        }
        if (runItem != null) {
            runItem.setVisible(hasProject);
        }
    }

    /**
     * Source-project layout: tutorial page hidden, entity navigator shown, tutorial navigator
     * hidden, snippet spinner hidden, then the editor page.
     */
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

        tutorialTreeBuilder.setCurrentSection(tutorialProject.getRoot());
        tutorialTreeBuilder.rebuild();
        tutorialTreeAdapter.notifyDataSetChanged();
    }

    /**
     * Tutorial layout: entity navigator and editor hidden, tutorial navigator and tutorial page
     * shown, and the navigator page brought forward.
     */
    private void showTutorialNavigator() {
        setSectionVisible(TopSection.NAVIGATOR_SECTION, false);
        setSectionVisible(TopSection.TUTORIAL_NAVIGATOR_SECTION, true);
        hideEditorSection();

        showTutorialSection();

        showNavigatorPage();

        updateTitle();
    }

    /**
     * In the tabbed layout, enables or disables one page and rebinds the pager, going back to the
     * page the user was on if it is still visible. In the split layout the matching view is shown
     * or hidden. The entity navigator has no case there, so toggling it does nothing.
     */
    private void setSectionVisible(TopSection section, boolean visible) {
        if (viewPager != null) {
            int current = viewPager.getCurrentItem();
            View currentView = pagerAdapter.getVisiblePages().get(current);

            // detach the indicator before the pager's adapter is swapped
            ViewPager dummy = new ViewPager(this);
            dummy.setAdapter(new TabPagerAdapter(this, new View[] { }, new int[] { }));
            pageIndicator.setViewPager(dummy);

            // Clearing the adapter may throw IllegalStateException. It is ignored, and the adapter
            // is set again below.
            try {
                viewPager.setAdapter(null);
            } catch (IllegalStateException e) {

            }

            pagerAdapter.setPageEnabled(section.ordinal(), visible);

            viewPager.setAdapter(pagerAdapter);

            pageIndicator.setViewPager(viewPager);

            // If the page the user was on is now hidden, indexOf returns -1 and the pager keeps
            // its own position.
            int newIndex = pagerAdapter.getVisiblePages().indexOf(currentView);
            if (newIndex >= 0) {
                viewPager.setCurrentItem(newIndex);
                pageIndicator.setCurrentItem(newIndex);
            }

            viewPager.invalidate();
        } else {
            // Split layout: the tutorial navigator, the tutorial page and the editor section map
            // to views.
            View sectionView = null;

            if (section == TopSection.TUTORIAL_NAVIGATOR_SECTION) {
                    sectionView = treeView;
            } else if (section == TopSection.TUTORIAL_SECTION) {
                sectionView = tutorialSection;
            } else if (section == TopSection.EDITOR_SECTION) {
                sectionView = editorSection;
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

    /**
     * True while rebuildTabs adds tabs, so the selection events this causes do not switch files.
     */
    private boolean rebuildingTabs = false;



    /**
     * Shows a build on the output page. A finished build names the program that Run starts; the
     * name is null when the build failed.
     */
    private CompileListener compileCallback = new CompileListener() {
        @Override
        public void onCompileStarted() {
            // A new build clears the old output before anything is printed.
            outputText.getText().clear();
            setMessage(getString(R.string.Compile_started));
            showOutputPage();
        }

        @Override
        public void onProgress(int percent) {
            progressBar.setProgress(percent);
        }

        @Override
        public void onOutput(String line) {
            appendOutput(line + "\n");
        }

        @Override
        public void onError(String line) {
            appendOutput(line + "\n");
        }

        @Override
        public void onCompileError(CompileException ex) {
            log.error("compile failed", ex);
            appendOutput(ex.getMessage() + "\n");
            setMessage(getString(R.string.Compile_failed));
        }

        @Override
        public void onCompileFinished(String message) {
            // A null name marks a failed build and leaves nothing to run.
            compiledClassName = message;
            setMessage(getString(message != null ? R.string.Compile_finished : R.string.Compile_failed));
        }

        @Override
        public void onCompileBusy() {
            Toast.makeText(MainActivity.this, R.string.Compile_busy, Toast.LENGTH_LONG).show();
        }
    };

    private CompileServiceConnection compileConnection = new CompileServiceConnection(compileCallback);

    private boolean deferredRefresh = false;

    private FileHelper fileHelper = new FileHelper();

    /**
     * Keeps the Dropbox token in the ACCESS_TOKEN preferences. Created in loadAccessToken during
     * onCreate.
     */
    private name.mivitec.android.cppdroid.helper.DropboxTokenStore accessTokenStore;


    /**
     * Loads the current project into the editor and the engine. Listeners are attached, the engine
     * is initialised and pointed at the current file, and tabs and text are loaded. Engine data is
     * created for files that lack it, settings are applied once billing is ready, and a parse and
     * a highlight pass start.
     */
    private void openAsSourceCodeProject(boolean keepUndo) {
        attachChangeListeners();
        engine.init();
        engine.setCurrentFile(project.getCurrentSourceFile());
        updateTitle();
        showEditorSection();
        // Change events and input rules are off while the text loads, so loading neither marks the
        // file modified nor triggers pairing and indentation. Both come back on right after.
        editor.setFireChangeListener(false);
        editor.setHandleKeyCodeEvent(false);
        updateEditorEnabled();
        updateTabBar();
        loadEditorText();
        editor.setFireChangeListener(true);
        editor.setHandleKeyCodeEvent(true);

        // Every file needs engine data, including files other than the current one, since tabs can
        // switch to any of them.
        for (int i = 0; i < project.getSourceFiles().size(); i++) {
            Document sourceFile = project.getSourceFiles().get(i);
            if(!engine.hasData(sourceFile)) {
                engine.createData(sourceFile);
            }
        }

        // While billing is not ready, settings are not applied here and deferredRefresh is set
        // instead.
        if(App.getInstance().getPremiumFeature().isBillingReady()) {
            applyEditorSettings(keepUndo);
        } else {
            deferredRefresh = true;
        }

        log.warn("firing onChanged from openAsSourceCodeProject");
        engine.onDocumentChanged(project.getCurrentSourceFile());
        editor.doHighlight();
    }

    /**
     * Makes the engine the change listener of every source file, so edits to any file reach it.
     * Needed after opening, restoring or adding files.
     */
    private void attachChangeListeners() {
        for (int i = 0; i < project.getSourceFiles().size(); i++) {
            Document sourceFile = project.getSourceFiles().get(i);
            sourceFile.setChangeListener(engine);
        }
    }

    /**
     * Change and selection events are off during setText, so loading a file does not count as an
     * edit or a cursor move.
     */
    private void loadEditorText() {
        if (project.getCurrentSourceFile() != null) {
            editor.setFireOnTextChanged(false);
            editor.setFireOnSelectionChanged(false);
            editor.setText(project.getCurrentSourceFile().getProgram());
            editor.setFireOnSelectionChanged(true);
            editor.setFireOnTextChanged(true);
        }
    }

    /**
     * Adds an empty tab. index is not used; titles come from updateTabTitles.
     */
    private void addSourceTab(int index) {
        tabLayout.addTab(tabLayout.newTab());
    }

    private void switchToTab(int tabIndex){
        // Skipped while rebuildTabs has rebuildingTabs set. Otherwise it makes the chosen tab's
        // file current and reloads the editor from it.
        if (!rebuildingTabs) {
            project.setCurrentIndex(tabIndex);
            engine.setCurrentFile(project.getCurrentSourceFile());
            loadEditorText();
            try {
                // A stored cursor position past the end of the text is ignored.
                editor.setSelection(project.getCurrentSourceFile().getCursorPosition());
            } catch (IndexOutOfBoundsException e) {}


            // A file that is already parsed only sends its results to the listeners again.
            // Otherwise a parse starts.
            if(engine.hasTranslationUnit(engine.getCurrentFile())) {
                engine.notifyListeners();
            } else {
                log.warn("firing onChanged from tab selecting");
                engine.onDocumentChanged(engine.getCurrentFile());
            }
            editor.clearColorSpans();
            editor.doHighlight();
        }
    }

    /**
     * With fewer than two files: no tabs, and file 0 is current. With two or more: tabs are
     * rebuilt and titled and the project's current tab is selected. The first tab added is already
     * selected during the rebuild, so selecting index 0 counts as a reselection and switches
     * nothing.
     */
    private void updateTabBar() {
        if (project.getSourceFiles().size() < 2) {
            tabLayout.removeAllTabs();
            tabLayout.setVisibility(View.GONE);
            if (project.getSourceFiles().size() > 0) {
                project.setCurrentIndex(0);
            }
        } else {            
            tabLayout.setVisibility(View.VISIBLE);
            rebuildTabs();
            updateTabTitles();
            int currentIndex = project.getCurrentIndex();
            TabLayout.Tab tab = tabLayout.getTabAt(currentIndex);
            tab.select();
        }
    }

    private void rebuildTabs() {
        rebuildingTabs = true;
        tabLayout.removeAllTabs();
        for (int i = 0; i < project.getSourceFiles().size(); i++) {
            addSourceTab(i);
        }
        rebuildingTabs = false;
    }

    /**
     * Text change events are off while the framework restores view state, so restored editor text
     * is not taken as an edit. The saved analysis results then refill the analysis list.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        boolean fireOnTextChanged = editor.isFireOnTextChanged();

        editor.setFireOnTextChanged(false); 
        super.onRestoreInstanceState(savedInstanceState);
        editor.setFireOnTextChanged(fireOnTextChanged);
        
        List<Diagnostic> st = (List<Diagnostic>) savedInstanceState.getSerializable("ANALYSIS_DIAGNOSTICS");
        analysisDiagnostics.clear();
        analysisDiagnostics.addAll(st);
        analysisAdapter.notifyDataSetChanged();
    }

    /**
     * After a save-as chosen in the file dialog succeeds, the deferred action runs once and is
     * cleared. A failed save keeps it.
     */
    private void saveProjectThenRun(IFileSystemFactory factory, IPathId selectedFolder, String name) {
        if (saveProjectFile(selectedFolder, name.trim(), factory)) {
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            }
        }
    }

    /**
     * Reads the token from the Dropbox auth flow. With a token, it is stored, the factory is
     * initialised, and the deferred action runs once. Without one nothing happens, and the
     * deferred action stays.
     */
    private void handleDropboxAuthResult() {
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            accessTokenStore.saveToken(accessToken);
            initDropbox(accessToken);
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            }
        }
    }

    /**
     * Reconnects the shared client after the sign-in resolution. onConnected or onConnectionFailed
     * then closes the progress dialog.
     */
    private void connectGoogleDrive() {
        name.mivitec.fs.GoogleApiClientHolder.getInstance().getClient().connect();
        showProgressDialog();
    }

    /**
     * Purchase results are handled first and end here. Otherwise, an open result opens the chosen
     * file and a save result saves and resumes the deferred action. Dropbox auth is handled
     * whatever its result code. Google sign-in reconnects, add-ons request a menu rebuild, and
     * project settings are written on a worker thread.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (App.getInstance().getPremiumFeature().onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == REQUEST_OPEN_PROJECT && resultCode == RESULT_OK) {
            IPathId selectedFolder = (IPathId) data.getSerializableExtra("RESULT_FOLDER");
            openProject(selectedFolder, data.getStringExtra("RESULT_NAME"), (IFileSystemFactory) data.getSerializableExtra("FILE_SYSTEM_FACTORY"), true, null);
        } else if (requestCode == REQUEST_SAVE_FILE && resultCode == RESULT_OK) {
            saveProjectThenRun((IFileSystemFactory) data.getSerializableExtra("FILE_SYSTEM_FACTORY"), (IPathId) data.getSerializableExtra("RESULT_FOLDER"), data.getStringExtra("RESULT_NAME"));
        } else if (requestCode == REQUEST_DROPBOX_AUTH) {
            handleDropboxAuthResult();
        } else {
            if (requestCode == REQUEST_GOOGLE_SIGN_IN && resultCode == RESULT_OK) {
                connectGoogleDrive();
            }
            if(requestCode == REQUEST_ADDONS && resultCode == RESULT_OK) {
                needCreateMenu = true;
            } else if (requestCode == REQUEST_PROJECT_SETTINGS && resultCode == RESULT_OK) {
                final ProjectSettings settings = ProjectSettingsActivity.getSettingsFrom(data);
                // The settings are applied to the project at once and written in the background. A
                // failed write is only logged.
                project.setSettings(settings);
                showProgressDialog();
                threadFactory.buildThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            saveSettings();
                        } catch (FileSystemException e) {
                            log.error("Failed to save project settings", e);
                        } finally {
                            dismissProgressDialog();
                        }
                    }
                }).start();
                
            }
        }
    }

    /**
     * Strips any extension from the entered name and saves into a new folder of that name, keeping
     * the first file's extension. 'demo.cpp' chosen in folder F becomes F/demo/demo.cpp. Returns
     * true once saveProjectAs returns, and its background part reports its own errors.
     */
    private boolean saveProjectFile(IPathId selectedFolder, String enteredName, IFileSystemFactory factory) {
        try {
            String bareName = SourceProject.stripExtension(enteredName);
            saveProjectAs(new ChildPathId(selectedFolder, bareName), bareName + "." + project.getSourceFiles().get(0).getExtension(), factory );
        } catch (Throwable e) {
            String msg = getString(R.string.save_project_failed);
            log.error(msg, e);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private void setMessage(String message) {
        statusText.setText(message);
    }

    /**
     * Strips the app data-directory prefix from output paths, so /data/data/<package>/build/a.cpp
     * shows as /build/a.cpp.
     */
    private void appendOutput(String text) {
        String packageName = App.getInstance().getPackageName();
        String prefix = "/data/data/" + packageName;
        text = text.replace(prefix, "");
        outputText.append(text);
    }
   
    
    /**
     * Saves UI flags, counters, analysis results, project, editor bundle and engine state, which
     * restoreState and onRestoreInstanceState read back. Setting dirty keeps onDestroy from
     * disposing the engine whose state was just saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (compiledClassName != null) {
            outState.putString("COMPILED_CLASSNAME", compiledClassName);
        }
        outState.putBoolean("BOTTOM_PANEL_IS_COLLAPSED", bottomPanelCollapsed);
        outState.putBoolean("TINY_KEYBOARD_MODE", tinyKeyboardMode);

        outState.putInt("EXAMPLE_PROJECTS_OPENINGS", exampleProjectOpenings);
        outState.putInt("EXAMPLE_SECTIONS_OPENINGS", exampleSectionsOpenings);

        outState.putInt("STATIC_ANALYSIS_COUNTER", staticAnalysisCounter);
        outState.putSerializable("ANALYSIS_DIAGNOSTICS", (Serializable)analysisDiagnostics);

        if(project != null) {
            outState.putSerializable("PROJECT", (Serializable)project);
        }
        outState.putBoolean("NEED_CREATE_MENU", needCreateMenu);

        if (editor != null) {
            outState.putBundle("EDITOR", editor.getState());
        }

        log.error("save smart engine state");
        outState.putSerializable("SMART_ENGINE", (Serializable)engine.getState());
        log.error("finish save smart engine state");
        outState.putBoolean("ALLOW_BACK", allowBack);
        dirty = true;
    }



    /**
     * Needs a project with files and, for a tutorial, a lesson section. A modified source project
     * asks to save first, where yes saves then compiles and no does nothing. An unmodified source
     * project compiles at once. A tutorial is always saved before compiling.
     */
    private void confirmAndCompile() {
        if(project == null || project.getSourceFiles() == null || project.getSourceFiles().size() == 0) {
            return;
        }

        if(project instanceof TutorialProject) {
            TutorialProject tutorialProject = (TutorialProject)project;
            if(tutorialProject.getCurrentSection()  == null || !(tutorialProject.getCurrentSection() instanceof TutorialLesson)) {
                return;
            }
        }

        if(!(project instanceof TutorialProject)) {
            confirmAction(getString(R.string.modified_compile_confirmation), new Runnable() {
                @Override
                public void run() {
                    saveProject(compileAction, project.getFileSystemFactory());
                }
            }, compileAction);
        } else{
            saveProject(compileAction, project.getFileSystemFactory());
        }
    }
    
    private SerializableRunnable compileAction = new SerializableRunnable() {
        @Override
        public void run() {
            compileProject();
        }
    };
        
        /**
         * On a worker thread, copies the sources into the build folder and hands the main file to
         * the compile service. The service reports through compileCallback. A failed copy is
         * logged and only closes the progress dialog.
         */
        private void compileProject() {
            showProgressDialog();
            threadFactory.buildThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        compiledClassName = null;
                        File sourceFile = copySourcesForCompile();

                            startService(new Intent(MainActivity.this, CompileService.class));
                            compileConnection.startCompile(sourceFile, App.getInstance().getBuildDir().getAbsolutePath(), App.getInstance().getTempDir().getAbsolutePath());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                }
                            });

                    } catch (FileSystemException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                            }
                        });
                        log.error("failed to copy source file", e);
                    }
                }
            }).start();
            
    }
        
    /**
     * Empties the build sources folder, copies each project file there by name through the local
     * file system, and returns the copy of the first file. The project's settings file, if there
     * is one, is copied along.
     */
    private File copySourcesForCompile() throws FileSystemException {
        //copy sources to the build sources directory
        fileHelper.clearDirectory(App.getInstance().getBuildSourcesDir(), false);
        FileSystem javaFileSystem = fileSystemFactory.build();
        File savePath = null;
        
        for(int i = 0; i < project.getSourceFiles().size(); i++) {
            FileContent fileContent = project.getFileSystem().getFile(project.getSourceFiles().get(i).getFilePath());
            String text = fileContent.read();
            // The first source counts as the main file for compiling and for analysis.
            if(i == 0) {
                savePath = new File(App.getInstance().getBuildSourcesDir(), fileContent.getEntry().getName());
            }
            javaFileSystem.createFile(new AbsolutePathId(App.getInstance().getBuildSourcesDir().getAbsolutePath()), fileContent.getEntry().getName()).write(text);
        }

        //settings
        String settingsFileName = ProjectSettingsStore.getSettingsFileName(project.getTitle());
        ChildPathId settingsPath = new ChildPathId(project.getFolderPath(), settingsFileName);
        // The settings file is kept under a name built from the project title and copied under a
        // name built from the main source file name. An existing copy is deleted first because
        // createFile writes a new entry.
        if(project.getFileSystem().exists(settingsPath)) {
            String sourceFileName = savePath.getName();
            String settingsName = ProjectSettingsStore.getSettingsFileName(sourceFileName);
            String content = project.getFileSystem().getFile(settingsPath).read();

            AbsolutePathId sourceDir = new AbsolutePathId(App.getInstance().getBuildSourcesDir().getAbsolutePath());
            ChildPathId destPath = new ChildPathId(sourceDir, settingsName);
            if(javaFileSystem.exists(destPath)) {
                javaFileSystem.delete(destPath);
            }
            javaFileSystem.createFile(sourceDir, settingsName).write(content);
        }

        return savePath;
    }

    /**
     * Until the repository file exists, the menu holds only an install entry. After that the full
     * menu is built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (!App.getInstance().getRepositoryFile().exists()) {
            menu.add(R.string.installSdk).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    startInstallService();
                    return true;
                }
            });
        }
        else {
            buildMenu(menu);
        }
        return true;
    }

    /**
     * Starts the Dropbox OAuth activity only when the SDK's pre-check passes. The result comes
     * back under requestCode.
     */
    private void startDropboxAuth(int requestCode) {
        String appKey = getString(R.string.DROPBOX_APP_KEY);
        boolean isSafe = AuthActivity.checkAppBeforeAuth(this, appKey, true);

        if(isSafe) {
            Intent intent = AuthActivity.makeIntent(this, appKey,  "www.dropbox.com", "1");
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Builds a Drive client with file scope, stores it in the shared holder the Drive file system
     * reads, and connects. Results arrive in onConnected or onConnectionFailed.
     */
    private void startGoogleDriveAuth() {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        name.mivitec.fs.GoogleApiClientHolder.getInstance().setClient(googleApiClient);
        googleApiClient.connect();
    }

    /**
     * Returns true only for a file system that is already initialised. Otherwise Dropbox or Google
     * Drive sign-in starts with runnable kept as the deferred action, and false is returned. A
     * FileSystemException from isInit also gives false.
     */
    private boolean ensureFileSystemReady(IFileSystemFactory factory, SerializableRunnable runnable) {
        boolean result = false;
        try {
            if(!factory.isInit()) {
                if(factory instanceof DropboxFileSystemFactory) {
                    Toast.makeText(this, R.string.Dropbox_signin_required, Toast.LENGTH_LONG).show();
                    pendingAction = runnable;
                    startDropboxAuth(REQUEST_DROPBOX_AUTH);
                }

                if(factory instanceof GoogleDriveFileSystemFactory) {                    
                    pendingAction = runnable;
                    startGoogleDriveAuth();
                }
            } else {
                result = true;
            }
        } catch(FileSystemException e) {
            //ok, continue
        }
        return result;
    }

    private void initDropbox(String accessToken) {
        DropboxFileSystemFactory.init(accessToken);
    }

    /**
     * A stored token initialises Dropbox at startup, so no new sign-in is needed.
     */
    private void loadAccessToken() {
        accessTokenStore = new name.mivitec.android.cppdroid.helper.DropboxTokenStore(getSharedPreferences("ACCESS_TOKEN", MODE_PRIVATE));
        String token = accessTokenStore.loadToken();
        if (token != null) {
            initDropbox(token);
        }
    }

    /**
     * Refuses while the open project is on Google Drive. Otherwise it deinitialises the factory on
     * a worker thread if signed in. The value returned is the menu click result, which is true
     * only in the refusal case.
     */
    private boolean signOutGoogleDrive() {
        boolean result = true;

        if (project != null && project.getFileSystemFactory() instanceof GoogleDriveFileSystemFactory) {
            Toast.makeText(this, R.string.Google_signout_warning, Toast.LENGTH_LONG).show();
        } else {
            try {
                if (!googleDriveFileSystemFactory.isInit()) {
                    Toast.makeText(this, R.string.Google_signout_not_signedin, Toast.LENGTH_LONG).show();
                } else {
                    showProgressDialog();
                    threadFactory.buildThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                googleDriveFileSystemFactory.deinit();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressDialog();
                                        Toast.makeText(MainActivity.this, R.string.Google_signout_ok, Toast.LENGTH_LONG).show();
                                    }
                                });
                            } catch (FileSystemException e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressDialog();
                                        Toast.makeText(MainActivity.this, R.string.Google_signout_failed, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            } catch (FileSystemException e) {
                Toast.makeText(this, R.string.Google_signout_failed, Toast.LENGTH_LONG).show();
            }
            result = false;
        }
        return result;
    }

    /**
     * Same flow as the Google Drive sign-out. It refuses while the open project is on Dropbox, and
     * otherwise deinitialises Dropbox and clears the stored token.
     */
    private boolean signOutDropbox() {
        boolean result = true;
        if (project != null && project.getFileSystemFactory() instanceof DropboxFileSystemFactory) {
            Toast.makeText(this, R.string.Dropbox_signout_warning, Toast.LENGTH_LONG).show();
        } else {
            try {
                if (!dropboxFileSystemFactory.isInit()) {
                    Toast.makeText(this, R.string.Dropbox_signout_not_signedin, Toast.LENGTH_LONG).show();
                } else {
                    showProgressDialog();
                    threadFactory.buildThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dropboxFileSystemFactory.deinit();
                                // Clearing the token keeps loadAccessToken from signing in again
                                // at the next start.
                                accessTokenStore.clearToken();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressDialog();
                                        Toast.makeText(MainActivity.this, R.string.Dropbox_signout_ok, Toast.LENGTH_LONG).show();
                                    }
                                });
                            } catch (FileSystemException e) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismissProgressDialog();
                                        Toast.makeText(MainActivity.this, R.string.Dropbox_signout_failed, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }).start();
                }
            } catch (FileSystemException e) {
                Toast.makeText(this, R.string.Dropbox_signout_failed, Toast.LENGTH_LONG).show();
            }
            result = false;
        }
        return result;
    }

    /**
     * With a project open and over the quota, shows the purchase dialog and returns true. Within
     * the quota it opens the Google Drive save dialog with no deferred action and returns false.
     * Without the purchase, each call records a use.
     */
    private boolean ensureGoogleDrive() {
        boolean result = true;
        if (project != null) {
            if (!checkGoogleDriveQuota()) {
                App.getInstance().getPremiumFeature().showFeatureDialog(this, Feature.GOOGLE_DRIVE);
            } else {
                startSaveFileDialog(null, googleDriveFileSystemFactory);
                result = false;
            }
        }
        return result;
    }

    /**
     * With a project open and within the quota, opens the Dropbox save dialog and returns false.
     * Otherwise it returns true without a dialog. Without the purchase, the quota check records a
     * use.
     */
    private boolean ensureDropbox() {
        boolean result = true;
        if (project != null) {
            if (checkDropboxQuota()) {
                startSaveFileDialog(null, dropboxFileSystemFactory);
                result = false;
            }
        }
        return result;
    }

    private void resumeAfterDropboxInit() {
        // This action passes itself to closeAndShowOpenDialog as the action to run.
        closeAndShowOpenDialog(dropboxFileSystemFactory, openFromDropboxAction);
    }

    private void resumeAfterGoogleDriveInit() {
        // This action passes itself to closeAndShowOpenDialog as the action to run.
        closeAndShowOpenDialog(googleDriveFileSystemFactory, openFromGoogleDriveAction);
    }

    private static int openCount;
    private static boolean initialized;
    private static Map<Class, Integer> requestCodes;
    private static int requestCounter;
    private TutorialCodeAdapter tutorialCodeAdapter;
    private boolean projectChanged;
    private MenuItem runMenuItem;
    private MenuItem runWithArgsItem;
    private MenuItem removeAdsItem;
    private MenuItem googleDriveItem;
    private MenuItem tutorialsItem;
    private MenuItem staticAnalysisItem;
    private MenuItem tinyKeyboardItem;
    private MenuItem saveItem;
    private SubMenu saveAsMenu;
    private SubMenu fileMenu;
    private MenuItem projectSettingsItem;
    private MenuItem saveActionItem;
    private String pendingPath;
    private MenuItem prevSectionItem;
    private MenuItem nextSectionItem;
    private MenuItem compileItem;
    private MenuItem runItem;
    private TreeViewList fileTreeView;
    private TreeViewList outlineTreeView;
    private View rootView;
    private Handler postHandler = new Handler();
    private IFileSystemThreadFactory fileSystemThreadFactory = new JavaFileSystemThreadFactory();
    private boolean started = false;
    private ExamplesMenuHelper examplesMenuHelper = new ExamplesMenuHelper();
    /**
     * Opens the example or tutorial whose main file the menu item carries, after the open project
     * is closed.
     */
    private MenuItem.OnMenuItemClickListener moduleClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            confirmClose(new Runnable() {
                @Override
                public void run() {
                    closeProject();
                    // The file comes from the menu item's extra. The project opens on the local
                    // file system and must exist.
                    File file = examplesMenuHelper.getFileExtra(item);
                    openProject(new AbsolutePathId(file.getParent()), file.getName(), fileSystemFactory, true, null);
                }
            });
            return true;
        }
    };

    // Group ids of the options-menu items
    private int projectGroupId = 1;
    private int fileGroupId = 2;
    private int navigationGroupId = 3;
    private int editGroupId = 4;
    /**
     * Deferred save-as target after Dropbox sign-in.
     */
    private SerializableRunnable saveToDropboxRunnable = new SerializableRunnable() {
        @Override
        public void run() {
            ensureDropbox();
        }
    };

    private SerializableRunnable saveToGoogleDriveRunnable = new SerializableRunnable() {
        @Override
        public void run() {
            ensureGoogleDrive();
        }
    };

    /**
     * Recreates the whole options menu: project, file, edit, navigation, actions, settings, misc,
     * purchase and help submenus, plus toolbar actions for save, previous, next, compile and run.
     * Group ids let onPrepareOptionsMenu show or hide whole submenus. Example and tutorial entries
     * come from the repository's modules.
     */
    private void buildMenu(Menu menu) {
        menu.clear();
        projectMenu = menu.addSubMenu(R.string.Menu_project);

        // CREATE
        MenuItem createItem = projectMenu.add(R.string.Menu_new);
        createItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        createItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                promptNewProject(false);
                return true;
            }
        });

        // OPEN
        SubMenu openSubMenu = projectMenu.addSubMenu(R.string.Menu_open);
        recentMenu = openSubMenu.addSubMenu(R.string.Menu_recent);

        openSubMenu.add(R.string.Menu_open_fs).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                closeAndShowOpenDialog(fileSystemFactory, null);
                return true;
            }
        });

        openSubMenu.add(R.string.Menu_open_dropbox).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                resumeAfterDropboxInit();
                return true;
            }
        });

        openSubMenu.add(R.string.Menu_open_googleDrive).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                resumeAfterGoogleDriveInit();
                return true;
            }
        });

        saveItem = projectMenu.add(projectGroupId, 0, 0, R.string.Menu_save);
        saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                saveProjectIfNeeded();
                // Returning false leaves the click to the default menu handling.
                return false;
            }
        });

        saveActionItem = menu.add(R.string.Menu_save);
        saveActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        saveActionItem.setIcon(R.drawable.ic_save_white_24dp);
        saveActionItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                saveProjectIfNeeded();
                return false;
            }
        });

        saveAsMenu = projectMenu.addSubMenu(projectGroupId, 0, 0, R.string.Menu_save_as);

        saveAsMenu.add(R.string.Menu_save_as_fs).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (project == null) return true;
                startSaveFileDialog(null, fileSystemFactory);
                return false;
            }
        });
        saveAsMenu.add(R.string.Menu_save_as_dropbox).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // When Dropbox is not ready, sign-in starts and saveToDropboxRunnable continues
                // the save afterwards.
                if (ensureFileSystemReady(dropboxFileSystemFactory, saveToDropboxRunnable)) {
                    return ensureDropbox();
                }
                return true;
            }
        });
        saveAsMenu.add(R.string.Menu_save_as_googleDrive).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (ensureFileSystemReady(googleDriveFileSystemFactory, saveToGoogleDriveRunnable)) {
                    return ensureGoogleDrive();
                }
                return true;
            }
        });

        closeItem = projectMenu.add(R.string.Menu_close);
        closeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (project != null) {
                    closeProjectWithConfirm();
                }
                return true;
            }
        });

        closeDeleteItem = projectMenu.add(R.string.Menu_closeDelete);
        closeDeleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Tutorials and projects in the examples folder cannot be deleted from here.
                if (project == null || project instanceof TutorialProject || isInExamples()) return true;

                String fileSystemName = getFileSystemName(project.getFileSystemFactory());
                String deleteProjectConfirmationMessage = MessageFormat.format(getString(R.string.delete_project_confirmation), project.getTitle(), fileSystemName);

                new AlertDialog.Builder(MainActivity.this).setTitle(R.string.confirmation).setMessage(deleteProjectConfirmationMessage).
                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteProject();
                    }
                }).
                setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create().show();
                return true;
            }
        });

        // EXAMPLES
        SubMenu examplesMenu = projectMenu.addSubMenu(R.string.Menu_examples);
        List examples = App.getInstance().getRepository().findModules(Demo.class);
        examplesMenuHelper.populateMenu(examplesMenu, examples, moduleClickListener);

        // TUTORIALS
        SubMenu tutorialsMenu = projectMenu.addSubMenu(R.string.Menu_tutorials);
        List tutorials = App.getInstance().getRepository().findModules(Tutorial.class);
        examplesMenuHelper.populateMenu(tutorialsMenu, tutorials, moduleClickListener);

        // FILE OPERATIONS
        fileMenu = menu.addSubMenu(fileGroupId, 0, 0, R.string.Menu_file);

        fileMenu.add(R.string.Menu_new).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                newFile();
                return true;
            }
        });

        fileMenu.add(R.string.Menu_rename).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                renameFile();
                return true;
            }
        });

        fileMenu.add(R.string.Menu_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                confirmDeleteFile();
                return true;
            }
        });

        // EDIT
        SubMenu editMenu = menu.addSubMenu(editGroupId, 0, 0, R.string.Menu_edit);
        MenuItem undoItem = editMenu.add(R.string.Menu_undo);
        undoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return undo();
            }
        });
        MenuItem redoItem = editMenu.add(R.string.Menu_redo);
        redoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return redo();
            }
        });
        editMenu.add(R.string.Menu_search).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (project == null) return true;

                String searchWhat = getString(R.string.SearchDialog_message);
                // Dialog type 0 is search, and onSubmitted dispatches on this type.
                TypeTextDialogFragment searchDialog = TypeTextDialogFragment.newInstance(getString(R.string.Menu_search), searchWhat, null, 0);
                searchDialog.show(getSupportFragmentManager(), "search");
                return true;
            }
        });

        // NAVIGATION
        SubMenu navMenu = menu.addSubMenu(navigationGroupId, 0, 0, R.string.Menu_navigation);
        navMenu.add(R.string.Menu_navigation_prev).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each press counts against the free tutorial openings, like tapping a section in
                // the tree.
                if (!App.getInstance().getPremiumFeature().isPurchased(Feature.TUTORIALS)) {
                    if (exampleSectionsOpenings++ >= freeTutorialLimit) {
                        showTutorialsFeature();
                        return true;
                    }
                }

                openPreviousSection();
                return true;
            }
        });
        prevSectionItem = menu.add(R.string.Menu_navigation_prev);
        prevSectionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        prevSectionItem.setIcon(R.drawable.ic_keyboard_arrow_left_white_24dp);
        prevSectionItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (!App.getInstance().getPremiumFeature().isPurchased(Feature.TUTORIALS)) {
                    if (exampleSectionsOpenings++ >= freeTutorialLimit) {
                        showTutorialsFeature();
                        return true;
                    }
                }

                openPreviousSection();
                return true;
            }
        });

        navMenu.add(R.string.Menu_navigation_next).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (!App.getInstance().getPremiumFeature().isPurchased(Feature.TUTORIALS)) {
                    if (exampleSectionsOpenings++ >= freeTutorialLimit) {
                        showTutorialsFeature();
                        return true;
                    }
                }

                openNextSection();
                return true;
            }
        });
        nextSectionItem = menu.add(R.string.Menu_navigation_next);
        nextSectionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        nextSectionItem.setIcon(R.drawable.ic_keyboard_arrow_right_white_24dp);
        nextSectionItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (!App.getInstance().getPremiumFeature().isPurchased(Feature.TUTORIALS)) {
                    if (exampleSectionsOpenings++ >= freeTutorialLimit) {
                        showTutorialsFeature();
                        return true;
                    }
                }

                openNextSection();
                return true;
            }
        });

        // ACTIONS
        SubMenu actionsMenu = menu.addSubMenu(actionsGroupId, 0, 0, R.string.Menu_actions);

        autocompleteItem = actionsMenu.add(R.string.Menu_autocomplete);
        autocompleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                runWhenIdle(autocompleteRunnable);
                return true;
            }
        });

        analyzeItem = actionsMenu.add(R.string.Menu_analyze);
        analyzeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                analyzeAfterConfirm();
                return true;
            }
        });

        compileMenuItem = actionsMenu.add(R.string.Menu_compile);
        compileMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                confirmAndCompile();
                return true;
            }
        });

        compileItem = menu.add(R.string.Menu_compile);
        compileItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        compileItem.setIcon(R.drawable.ic_flash_on_white_24dp);
        compileItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                confirmAndCompile();
                return true;
            }
        });

        // RUN
        runMenuItem = actionsMenu.add(R.string.Menu_run);
        runMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                runProject();
                return true;
            }
        });
        runItem = menu.add(R.string.Menu_run);
        runItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        runItem.setIcon(R.drawable.ic_play_arrow_white_24dp);
        runItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                runProject();
                return true;
            }
        });

        // RUN WITH ARGS
        runWithArgsItem = actionsMenu.add(R.string.Terminal_runWithArgs);
        runWithArgsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                runWithArgs();
                return true;
            }
        });

        // SETTINGS
        SubMenu settingsMenu = menu.addSubMenu(R.string.Menu_settings);

        projectSettingsItem = settingsMenu.add(R.string.Menu_project_settings);
        projectSettingsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The edited settings return in onActivityResult under REQUEST_PROJECT_SETTINGS.
                if (project != null) ProjectSettingsActivity.launch(MainActivity.this, project.getSettings(), REQUEST_PROJECT_SETTINGS);
                return true;
            }
        });

        settingsMenu.add(R.string.Menu_app_settings).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                return true;
            }
        });

        // MISC.
        SubMenu miscSubMenu = menu.addSubMenu(R.string.Menu_misc);

        // ADDONS
        miscSubMenu.add(R.string.Menu_modules).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openAddons(null);
                return true;
            }
        });

        miscSubMenu.add(R.string.Menu_sign_out_dropbox).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return signOutDropbox();
            }
        });

        miscSubMenu.add(R.string.Menu_sign_out_googleDrive).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return signOutGoogleDrive();
            }
        });

        // BUY FEATURES
        moreSubMenu = menu.addSubMenu(R.string.Menu_purchase);

        // REMOVE BANNERS
        removeAdsItem = moreSubMenu.add(R.string.Menu_remove_ads);
        removeAdsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showRemoveBannerFeature();
                return true;
            }
        });

        // CUSTOM COLOR THEMES
        colorThemesItem = moreSubMenu.add(R.string.Menu_purchase_themes);
        colorThemesItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showColorThemesFeature();
                return true;
            }
        });

        // DROPBOX
        dropboxItem = moreSubMenu.add(R.string.Menu_purchase_dropbox);
        dropboxItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showDropboxFeature();
                return true;
            }
        });

        // GOOGLE DRIVE
        googleDriveItem = moreSubMenu.add(R.string.Menu_purchase_google_drive);
        googleDriveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showGoogleDriveFeature();
                return true;
            }
        });

        // TUTORIALS
        tutorialsItem = moreSubMenu.add(R.string.Menu_purchase_tutorials);
        tutorialsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showTutorialsFeature();
                return true;
            }
        });

        // STATIC ANALYSIS
        staticAnalysisItem = moreSubMenu.add(R.string.Menu_purchase_static_analysis);
        staticAnalysisItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showStaticAnalysisFeature();
                return true;
            }
        });

        // TINY KEYBOARD
        tinyKeyboardItem = moreSubMenu.add(R.string.Menu_purchase_tiny_keyboard);
        tinyKeyboardItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showTinyKeyboardFeature();
                return true;
            }
        });

        // PREMIUM BUNDLE
        premiumItem = moreSubMenu.add(R.string.Menu_purchase_premium);
        premiumItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showPremiumFeature();
                return true;
            }
        });

        // HELP
        SubMenu helpMenu = menu.addSubMenu(R.string.Menu_help);

        helpMenu.add(R.string.Menu_app_blog).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                BrowserHelper.openUrl(MainActivity.this, "https://www.ide-blog.example");
                return true;
            }
        });

        helpMenu.add(R.string.Menu_privacy_policy).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                BrowserHelper.openUrl(MainActivity.this, "https://www.ide-blog.example/p/privacy-policy.html");
                return true;
            }
        });

        helpMenu.add(R.string.Menu_feedback).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                sendFeedback();
                return true;
            }
        });

        updateMenuItems();
    }

    /**
     * Use counters shared by all instances, checked against 15 free uses in checkDropboxQuota and
     * checkGoogleDriveQuota.
     */
    private static FeatureLaunchCounter dropboxFeature = new FeatureLaunchCounter(Feature.DROPBOX);
    private static FeatureLaunchCounter googleDriveFeature = new FeatureLaunchCounter(Feature.GOOGLE_DRIVE);
    private ViewPosition popupPosition;
    private boolean projectOpened;
    private View mainPanel;
    private TabPagerAdapter tabAdapter;
    private Dialog activeDialog;
    private ProgressDialog analyzeDialog;
    private ViewGroup contentLayout;
    private Handler tutorialHandler = new Handler();
    private Runnable showTutorialCodeRunnable = new Runnable() {
        @Override
        public void run() {
            MainActivity.this.openTutorialCode(MainActivity.this.tutorialCode);
        }
    };

    private boolean pendingSave = false;
    /**
     * Shows the "analyzing" dialog while cppcheck runs and its findings in the analysis list.
     */
    private AnalyzeService.AnalyzeCallbacks analyzeCallback = new AnalyzeService.AnalyzeCallbacks() {
        @Override
        public void onBusy() {
            Toast.makeText(MainActivity.this, R.string.Analyze_busy, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onStarted() {
            // A dialog that is already shown is kept, so repeated start callbacks do not stack
            // dialogs.
            if (analyzeDialog == null) {
                showAnalyzingDialog();
            }
        }

        @Override
        public void onError(Throwable throwable) {
            dismissAnalyzingDialog();
            log.error("analysis failed", throwable);
            Toast.makeText(MainActivity.this, R.string.Analyze_failed, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFinished(DiagnosticSource analysis, IProject analyzedProject) {
            dismissAnalyzingDialog();
            // Refilled in place because analysisAdapter holds this same list.
            analysisDiagnostics.clear();
            analysisDiagnostics.addAll(analysis.getDiagnostics());
            analysisAdapter.notifyDataSetChanged();
            showAnalysisPage();
        }

        private void dismissAnalyzingDialog() {
            if (analyzeDialog != null) {
                analyzeDialog.dismiss();
                analyzeDialog = null;
            }
        }
    };

    private AnalyzeServiceConnection analyzeConnection = new AnalyzeServiceConnection(analyzeCallback);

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
     * Removes the history entry, closes the project, then deletes the folder on a worker thread.
     * The file system and path are captured before closeProject clears the project.
     */
    private void deleteProject() {
        try {
            // название папки в истории
            FileSystem fileSystem = project.getFileSystem();
            final IPathId folderPath = project.getFolderPath();
            final String projectFolder = folderPath.getAbsolutePath(fileSystem);

            // название проекта в истории
            final String projectName = project.getPrimaryFilePath().getTitle(fileSystem);
            if(recentHelper.removeHistoryItem(projectFolder, projectName, project.getFileSystemFactory())) {
                recentHelper.saveHistory();
            }

            closeProject();
            showProgressDialog();
            threadFactory.buildThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        fileSystem.delete(folderPath);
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

    /**
     * Copies the sources to the build folder and builds a separate SourceProject over the copy, so
     * analysis runs on the copy rather than on the open project. Analysis then starts on the UI
     * thread. A copy failure goes to analyzeCallback as an error.
     */
    private void createProject() {
        showProgressDialog();
        threadFactory.buildThread(new Runnable() {
            @Override
            public void run() {
                try {

                    final File mainSourceFile = copySourcesForCompile();
                    // The project is opened from the folder of the copied main source file, under
                    // that file's name; for a copy at a/b/demo.cpp that is folder a/b and file
                    // demo.cpp.
                    final SourceProject project = SourceProject.newInstance(new AbsolutePathId(mainSourceFile.getParent()), mainSourceFile.getName(), fileSystemFactory);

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
            options.jobs =  settings.getInt(getString(R.string.Settings_analyze_thread_count_key), 0);

            // With the stored count 0, the job count becomes the processor count, for example 4 on
            // a four-core device.
            if (options.jobs == 0) {
                //automatically
                options.jobs = ProcessorCounter.getProcessorCount();
            }

            options.includePaths = settings.getBoolean(getString(R.string.Settings_analyze_core_inclusions_key), false);
            options.force = settings.getBoolean(getString(R.string.Settings_analyze_force_key), false);
            options.maxConfigs = null;

            // startService keeps the analysis service running while the request goes through the
            // connection.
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
        analyzeDialog.setCancelable(false);
        analyzeDialog.show();
    }

    /**
     * A modified project is saved first if the user agrees, and a no does nothing. An unmodified
     * project goes straight to the analysis action.
     */
    private void analyzeAfterConfirm() {
        confirmAction(getString(R.string.modified_analyze_confirmation), new Runnable() {
            @Override
            public void run() {
                saveProject(staticAnalysisAction, project.getFileSystemFactory());
            }
        }, staticAnalysisAction);
    }

    /**
     * Section ids follow tree order, and id 0 is never opened. From section 5 this opens 4; from
     * section 1 it does nothing.
     */
    private void openPreviousSection() {
        if(project != null && (project instanceof TutorialProject)) {
            TutorialProject tutorialProject = (TutorialProject)project;
            int previousId = tutorialProject.getCurrentSection().getId() - 1;
            if(previousId != 0) {
                openTutorialSection(tutorialProject.getRoot().find(previousId));
            }
        }
    }

    /**
     * From the last section, find returns null and nothing opens.
     */
    private void openNextSection() {
        if(project != null && (project instanceof TutorialProject)) {
            TutorialProject tutorialProject = (TutorialProject)project;
            int nextId = tutorialProject.getCurrentSection().getId() + 1;

            final TutorialSection section = tutorialProject.getRoot().find(nextId);
            if(section != null) {
                openTutorialSection(section);
            }
        }
    }

    /**
     * Saves only when the project's file system is ready. Otherwise sign-in starts with no
     * deferred action.
     */
    private void saveProjectIfNeeded() {
        if (project != null) {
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
     * Running needs an unmodified project with a successful build since the last edit, and
     * otherwise a hint toast appears. No project, an empty project, or a tutorial section that is
     * not a lesson is refused without a message.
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

    /**
     * Dialog type 3 sends the entered arguments to startTerminal through onSubmitted.
     */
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

    /**
     * Starts the built program in the terminal activity with the build and temp folders. A plain
     * Run passes null for programArgs.
     */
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
    private boolean redo() {
        if(project == null) return true;

        if(project.getCurrentSourceFile().canRedo()) {
            // Text change events are off while the redone text loads, so the load is not recorded
            // as a new edit.
            editor.setFireOnTextChanged(false);

            SourceFile.HistoryItem item = (SourceFile.HistoryItem) project.getCurrentSourceFile().redo();
            loadEditorText();
            if(item.position != null) {
                setCursorPosition(item.position);
            }

            editor.setFireOnTextChanged(true);
        } else {
            Toast.makeText(this, R.string.cant_redo, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    /** @return да - отменить меню */
    private boolean undo() {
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
                setCursorPosition(item.position);
            }

            editor.setFireOnTextChanged(true);
        } else {
            Toast.makeText(this, R.string.cant_undo, Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    /**
     * Clamps the position to the text: -3 becomes 0, and 500 in a 120-character text becomes 120.
     */
    private void setCursorPosition(int position) {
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
        // The primary file, at index 0, cannot be deleted. Any other current file is deleted after
        // a yes.
        if(project != null) {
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

    /**
     * On a worker thread: removes the document from the project, keeps the current index in range,
     * waits for the engine to go idle, releases its data and deletes the file. Title and tabs are
     * then refreshed on the UI thread.
     */
    private void deleteCurrentFile() {
        showProgressDialog();
        threadFactory.buildThread(new Runnable() {
            @Override
            public void run() {
                Document documentToDelete =  project.getCurrentSourceFile();
                project.removeCode(documentToDelete);

                // Deleting the last of 3 files leaves index 3, which moves to 2.
                if(project.getCurrentIndex() >= project.getSourceFiles().size()) {
                    project.setCurrentIndex(project.getSourceFiles().size() - 1);
                }

                // пока находимся в фоновом процессе анализа и очистки данных,
                // мы не можем удалить проект
                while(engine.isBusy()) {
                    SystemClock.sleep(10);
                }

                engine.removeData(documentToDelete);

                try {
                    project.getFileSystem().delete(documentToDelete.getFilePath());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            updateTitle();
                            updateTabBar();
                            int position = tabLayout.getSelectedTabPosition();
                            // -1 means no tab is selected, as with fewer than two files, so file 0
                            // is shown.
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

    /**
     * The primary file cannot be renamed. Other files get a type 2 dialog, which onSubmitted
     * handles.
     */
    private void renameFile() {
        if(project != null) {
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

    /**
     * Type 1 dialog. onSubmitted checks the name and creates the file.
     */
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
        App.getInstance().getPremiumFeature().showFeatureDialog(this, Feature.TUTORIALS);
    }

    private void showStaticAnalysisFeature() {
        App.getInstance().getPremiumFeature().showFeatureDialog(this, Feature.STATIC_ANALYSIS);
    }

    private void showTinyKeyboardFeature() {
        App.getInstance().getPremiumFeature().showFeatureDialog(this, Feature.TINY_KEYBOARD);
    }

    private void showPremiumFeature() {
        App.getInstance().getPremiumFeature().showFeatureDialog(this, Feature.PREMIUM);
    }

    private void showRemoveBannerFeature() {
        App.getInstance().getPremiumFeature().showFeatureDialog(this, Feature.REMOVE_BANNER);
    }

    private void showColorThemesFeature() {
        App.getInstance().getPremiumFeature().showFeatureDialog(this, Feature.COLOR_THEMES);
    }

    private void showDropboxFeature() {
        App.getInstance().getPremiumFeature().showFeatureDialog(this, Feature.DROPBOX);
    }

    private void showGoogleDriveFeature() {
        App.getInstance().getPremiumFeature().showFeatureDialog(this, Feature.GOOGLE_DRIVE);
    }

    /**
     * Compares absolute path prefixes with the examples folder. A project must be open.
     */
    private boolean isInExamples() {
        return this.project.getFolderPath().getAbsolutePath().startsWith(App.getInstance().getExamplesDir().getAbsolutePath());
    }

    public boolean checkDropboxQuota() {
        //не премиум
        if(!App.getInstance().getPremiumFeature().isPurchased(Feature.DROPBOX)) {
            dropboxFeature.recordLaunch();
            //но запустил > 15 раз
            return !dropboxFeature.hasLaunchesAbove(15);
        }

        return true;
    }

    public boolean checkGoogleDriveQuota() {
        //не премиум
        if(!App.getInstance().getPremiumFeature().isPurchased(Feature.GOOGLE_DRIVE)) {
            googleDriveFeature.recordLaunch();
            //но запустил > 15 раз
            return !googleDriveFeature.hasLaunchesAbove(15);
        }

        return true;
    }

    /**
     * A local project whose primary file does not exist yet goes to save-as with the action
     * deferred. A modified example project also goes to save-as, with a toast. Otherwise the
     * project saves on a worker thread, history is updated, and the action runs on the UI thread.
     * A failed save skips the action.
     */
    private void saveProject(final SerializableRunnable action, final IFileSystemFactory fileSystemFactory) {
        //если проект еще не сохранен и файловая система локальная, то покажем диалог
        try {
            if ((project.getFileSystem() instanceof LocalFileSystem) &&
                    !project.getFileSystem().exists(project.getPrimaryFilePath())) {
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
                        return;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            updateTitle();
                            updateTabTitles();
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

    /**
     * Keeps the action to run after the chosen location is saved, then opens the picker titled for
     * saving. Local saves start in the examples folder. The result returns as REQUEST_SAVE_FILE.
     */
    private void startSaveFileDialog(SerializableRunnable action, IFileSystemFactory fileSystemFactory) {
        pendingAction = action;
        Intent intent = new Intent(this, FileDialogActivity.class);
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

    private View navigatorView;
    private View editorView;
    private TreeViewList tutorialTree;

    /**
     * True when the folder has no entry of that name.
     */
    public boolean isNameAvailable(IPathId folderPath, String fileName, FileSystem fs) throws FileSystemException {
        return !fs.exists(new ChildPathId(folderPath, fileName));
    }

    /**
     * Dispatches the text dialogs by type: 0 search, 1 new file, 2 rename, 3 run with arguments.
     * Empty text is rejected. File operations run on worker threads, and a name already in use is
     * skipped without a message.
     */
    @Override
    public boolean onSubmitted(int type, String text) {
        if (text==null || text.length()==0) {
            return false;
        }

        // new and renamed files without an extension become headers
        boolean hasDot =  text.indexOf(".")>=0;
        // 'util' becomes 'util.h', while 'util.cpp' stays as typed.
        if ((type==1||type==2) && !hasDot) {
            text = text + ".h";
        }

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
                                    Toast.makeText(MainActivity.this, R.string.fileSystemErr, Toast.LENGTH_LONG).show();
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
     * Waits for any parse to finish, takes the engine's data off the document, renames it with its
     * current extension passed along, and puts the data back, so the parse results survive the
     * rename. Runs on a worker thread; tabs refresh on the UI thread.
     */
    private void renameCurrentFile(String newFileName) {

        try {
            while (engine.isParsing()) {
                SystemClock.sleep(10);
            }

            Object data = engine.releaseData(project.getCurrentSourceFile());
            project.getCurrentSourceFile().renameTo(newFileName, project.getCurrentSourceFile().getExtension());
            engine.putData(project.getCurrentSourceFile(), data);
        } catch (Exception e) {
            log.error("Failed to rename file", e);
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(MainActivity.this, R.string.fileSystemErr, Toast.LENGTH_LONG).show();
                }
            });
            log.error("failed to rename file", e);
            return;
        }

        runOnUiThread(new Runnable() {
            public void run() {
                updateTabBar();
            }
        });
    }

    /**
     * Creates an empty file in the project folder and adds it to the project. On the UI thread the
     * new file gets the engine listener, becomes current and is parsed, and the tabs are rebuilt.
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
                project.setCurrentIndex(project.getSourceFiles().size() - 1);
                engine.onDocumentChanged(project.getCurrentSourceFile());
                updateTabBar();
            }
        });
    }

    /**
     * Copies the editor text into the current file and marks it modified. It then releases every
     * file's engine data into an IdentityHashMap, which keys by reference so documents that
     * compare equal keep separate data, before saving on a worker thread. The new folder is
     * created under the chosen parent, named after the title without its extension.
     */
    private void saveProjectAs(final ChildPathId rootFolderPath, final String title, final IFileSystemFactory fileSystemFactory) {
        try {
            project.getCurrentSourceFile().setProgram(
                    editor.getText().toString(), editor.getSelectionStart());
            project.getCurrentSourceFile().setModified(true);

            // engine state of every source file, restored after saving
            final Map<Document, Object> autocompleteCache = new IdentityHashMap<Document, Object>();
            for (Document doc : project.getSourceFiles()) {
                autocompleteCache.put(doc, engine.releaseData(doc));
            }

            showProgressDialog();
            threadFactory.buildThread(new Runnable() {
                @Override
                public void run() {
                    FileContent projectFolder;
                    // project folder
                    try {
                        FileSystem fs = fileSystemFactory.build();
                        IPathId projectFolderParentPath = rootFolderPath.getParent();
                        String projectFolderTitle = SourceProject.stripExtension(title);
                        projectFolder = fs.createFolder(projectFolderParentPath, projectFolderTitle);
                        project.saveAs(projectFolder.getEntry().getPath(), title, fileSystemFactory);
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


                    // The released data goes back to the engine only after a successful save.
                    for (Map.Entry<Document, Object> entry : autocompleteCache.entrySet()) {
                        engine.putData(entry.getKey(), entry.getValue());
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            dismissProgressDialog();
                            updateTitle();
                            updateTabTitles();

                            // Tutorial projects are not added to the recent list.
                            if (!(project instanceof TutorialProject)) {
                                // add to recent
                                recentHelper.addHistoryItem(project.getFolderPath().getAbsolutePath(), title, fileSystemFactory);
                                // update recent
                                recentHelper.saveHistory();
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

        // These run right away, before the background save finishes, and again when it does.
        updateTitle();
        updateTabTitles();
    }

    /**
     * Writes the project settings into the project folder, keyed by the project title. Throws on
     * file system errors.
     */
    private void saveSettings() throws FileSystemException {
        new ProjectSettingsStore().save(project.getSettings(),
                project.getFileSystemFactory(),
                project.getFolderPath(),
                project.getTitle());
    }

    /**
     * Cancelling a text dialog needs no action.
     */
    @Override
    public void onCancelled(int type) {

    }
}
