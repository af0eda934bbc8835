package name.mivitec.android.cppdroid.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.compile.CompileService;
import name.mivitec.android.cppdroid.compile.CompileServiceConnection;
import name.mivitec.android.cppdroid.core.IProject;
import name.mivitec.android.cppdroid.core.ProjectSettings;
import name.mivitec.android.cppdroid.core.ProjectSettingsStore;
import name.mivitec.android.cppdroid.core.SourceProject;
import name.mivitec.android.cppdroid.core.TutorialCode;
import name.mivitec.android.cppdroid.core.TutorialLesson;
import name.mivitec.android.cppdroid.core.TutorialProject;
import name.mivitec.android.cppdroid.core.TutorialTreeAdapter;
import name.mivitec.android.cppdroid.feature.Feature;
import name.mivitec.android.cppdroid.helper.RecentHelper;
import name.mivitec.android.cppdroid.module.TutorialCodeAdapter;
import name.mivitec.android.helper.FileHelper;
import name.mivitec.android.ui.editor.CodeEditText;
import name.mivitec.clang.dto.diag.Diagnostic;
import name.mivitec.clang.Document;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.ChildPathId;
import name.mivitec.fs.DropboxFileSystemFactory;
import name.mivitec.fs.FileContent;
import name.mivitec.fs.FileSystemException;
import name.mivitec.fs.GoogleDriveFileSystemFactory;
import name.mivitec.fs.IFileSystemFactory;
import name.mivitec.fs.IFileSystemThreadFactory;
import name.mivitec.fs.IPathId;
import name.mivitec.fs.JavaFileSystemFactory;
import name.mivitec.fs.JavaFileSystemThreadFactory;
import name.mivitec.fs.FileSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import pl.polidea.treeview.TreeViewList;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        RecentHelper.HistoryListener, name.mivitec.android.ui.dialog.TypeTextDialogListener {

    private static Logger log = LoggerFactory.getLogger("CppDroid");

    private static final int REQUEST_CREATE_PROJECT;
    private static final int REQUEST_SAVE_FILE;
    private static final int REQUEST_DROPBOX_AUTH;
    private static final int REQUEST_ADDONS;
    private static final int REQUEST_IMPORT;
    private static final int REQUEST_ABOUT;

    
    private boolean needCreateMenu;
    private boolean allowBack = false;
    private boolean adsEnabled = false;



    private CompileServiceConnection compileConnection = new CompileServiceConnection(compileCallback);

    private View tutorialSection;

    private TreeViewList treeView;
    private TutorialCodeAdapter lessonSourceAdapter;
    private TutorialCode tutorialCode;
    private TutorialTreeAdapter projectAdapter;
    private int exampleProjectOpenings = 0;
    private int exampleSectionsOpenings;

    // Layout -- handy shortcuts
    private ViewGroup container;
    private View bottomPanel;
    private ViewPager viewPager;
    private WebView webView;



    private CodeEditText editor;



    private TabLayout tabLayout;
    private TitlePageIndicator pageIndicator;
    private name.mivitec.android.ui.adapter.TabPagerAdapter pagerAdapter;
    private TextView statusText;

    private EditText searchEditText;

    // code complete
    private name.mivitec.android.ui.adapter.CodeCompleteAdapter completionAdapter;
    private name.mivitec.clang.complete.CodeCompleter completer;
    private CodeCompleteDirection completeDirection;

    private ViewAnchor popupAnchor;
    private ListView completionList;
    // others

    private IProject project;

    // lang engine
    private name.mivitec.android.cppdroid.engine.StubHeaderEngine stubEngine;


    {
        stubEngine = new name.mivitec.android.cppdroid.engine.StubHeaderEngine();

    }

    private boolean deferredRefresh = false;
    private Runnable pendingRefreshTask = new Runnable() {
        @Override
        public void run() {
            // Only shows the tiny keyboard again when that mode is on.
            if(tinyKeyboardMode) {
                setTinyKeyboardVisible(tinyKeyboardMode);
            }
        }
    };


    private boolean dirty = false;
    private boolean bottomPanelCollapsed = false;
    private boolean tinyKeyboardMode = false;
    private name.mivitec.clang.completion.CompletionFormatter completionFormatter = new name.mivitec.clang.completion.CompletionFormatter();

    private CodeEditText.DeleteListener textChangeListener = new CodeEditText.DeleteListener() {
        @Override
        public void onTextDeleted(CharSequence charSequence, int start, int before, int count) {
            // A deletion before the completion start ends completion. A deletion after it is
            // handled like an insertion so the list is refiltered.
            if (start < completionStartPosition) {
                hideCompletion();
            } else {
                onTextInserted(charSequence, start);
            }
        }
    };

    // Code analysis
    private name.mivitec.android.ui.adapter.DiagnosticAdapter analysisAdapter;
    private List<Diagnostic> diagnostics = new ArrayList<Diagnostic>();
    private List<Diagnostic> analysisDiagnostics = new ArrayList<Diagnostic>();


    
    // project cache
    private name.mivitec.android.cppdroid.core.TutorialSectionStore projectCache = new name.mivitec.android.cppdroid.core.TutorialSectionStore();
    
    
    String[] monthNames = new String[] { "jan", "feb", "mar", "apr", "may",
            "jun", "jul", "aug", "sep", "oct", "nov", "dec" };
    
    private IFileSystemThreadFactory threadFactory = new JavaFileSystemThreadFactory();

    private FileHelper fileHelper = new FileHelper();

    // action to run once a file system has been signed in
    private SerializableRunnable pendingAction;

    private name.mivitec.android.cppdroid.helper.DropboxTokenStore accessTokenStore;

    /**
     * A Runnable that can also be written with Java serialization.
     */
    public abstract static class SerializableRunnable implements Serializable, Runnable {}


    private void openAsSourceCodeProject(boolean keepUndo) {
        attachChangeListeners();
        stubEngine.init();
        stubEngine.setCurrentFile(project.getCurrentSourceFile());
        updateTitle();
        showEditorSection();
        // Change listeners and key handling are off while the tab bar and text are loaded, so
        // loading a file is not treated as an edit or a key press. They are turned back on only
        // after loadEditorText.
        editor.setFireChangeListener(false);
        editor.setHandleKeyCodeEvent(false);
        updateEditorEnabled();
        updateTabBar();
        loadEditorText();
        editor.setFireChangeListener(true);
        editor.setHandleKeyCodeEvent(true);

        // Engine data is created only for files without it, so reopening a project keeps data
        // already built.
        for (int i = 0; i < project.getSourceFiles().size(); i++) {
            Document sourceFile = project.getSourceFiles().get(i);
            if(!stubEngine.hasData(sourceFile)) {
                stubEngine.createData(sourceFile);
            }
        }

        // Editor settings depend on the premium store. When the store is not ready,
        // deferredRefresh records that they still have to be applied.
        if(App.getInstance().getPremiumFeature().getStore().isReady()) {
            applyEditorSettings(keepUndo);
        } else {
            deferredRefresh = true;
        }

        log.warn("firing onChanged from openAsSourceCodeProject");
        stubEngine.onSourceChanged(project.getCurrentSourceFile());
        editor.doHighlight2();
    }

    private void attachChangeListeners() {
        for (int i = 0; i < project.getSourceFiles().size(); i++) {
            Document sourceFile = project.getSourceFiles().get(i);
            sourceFile.setChangeListener(stubEngine);
        }
    }

    private void loadEditorText() {
        if (project.getCurrentSourceFile() != null) {
            // Text and selection events are muted while the whole program is set, then restored in
            // reverse order.
            editor.setFireOnTextChanged(false);
            editor.setFireOnSelectionChanged(false);
            editor.setText(project.getCurrentSourceFile().getProgram());
            editor.setFireOnSelectionChanged(true);
            editor.setFireOnTextChanged(true);
        }
    }

    private void refreshTab(int index) {
        tabLayout.addTab(tabLayout.newTab());
    }

    private void switchToTab(int tabIndex){
        // Skipped while rebuildTabs holds the flag. Otherwise it makes the chosen tab's file
        // current and reloads the editor from it.
        if (!adsEnabled) {
            project.setCurrentIndex(tabIndex);
            stubEngine.setCurrentFile(project.getCurrentSourceFile());
            loadEditorText();
            // The stored cursor position can be past the end of the loaded text. The exception is
            // ignored and the selection stays where setText left it.
            try {
                editor.setSelection(project.getCurrentSourceFile().getCursorPosition());
            } catch (IndexOutOfBoundsException e) {}


            // A file that already has a translation unit only notifies listeners. A new one is
            // sent to onSourceChanged so it gets parsed.
            if(stubEngine.hasTranslationUnit(stubEngine.getCurrentFile())) {
                stubEngine.notifyListeners();
            } else {
                log.warn("firing onChanged from tab selecting");
                stubEngine.onSourceChanged(stubEngine.getCurrentFile());
            }
            editor.clearColorSpans();
            editor.doHighlight2();
        }
    }

    private void updateTabBar() {
        // With one file the tabs are hidden and the index is reset to 0. With no files the index
        // is left as it is.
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
        // The flag stays true while tabs are removed and re-added, so switchToTab does nothing
        // until the rebuild ends and the current file is not changed by the rebuild.
        adsEnabled = true;
        tabLayout.removeAllTabs();
        for (int i = 0; i < project.getSourceFiles().size(); i++) {
            refreshTab(i);
        }
        adsEnabled = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Text-change events are muted while the framework restores view state, then set back to
        // their earlier value rather than forced on.
        boolean fireOnTextChanged = editor.isFireOnTextChanged();

        editor.setFireOnTextChanged(false); 
        super.onRestoreInstanceState(savedInstanceState);
        editor.setFireOnTextChanged(fireOnTextChanged);
        
        List<Diagnostic> st = (List<Diagnostic>) savedInstanceState.getSerializable("ANALYSIS_DIAGNOSTICS");
        // The list is cleared and refilled instead of replaced, so any holder of this same list
        // instance sees the restored diagnostics.
        analysisDiagnostics.clear();
        analysisDiagnostics.addAll(st);
        analysisAdapter.notifyDataSetChanged();
    }

    
    @SuppressWarnings("unused")
    private class ViewAnchor {
    	View view;
    	Point point;
    	public ViewAnchor(View view, Point point) {
    		this.view = view;
    		this.point = point;
    	}
    }

    // requests an engine update when a key is handled
    private class UpdateKeyHandler extends name.mivitec.android.ui.editor.KeyHandler {
        @Override
        public boolean canHandle(int code, Editable editable, int position) {
            // Accepts every key code.
            return true;
        }

        @Override
        public boolean handle(int code, Editable editable, int position) {
            // A null runnable means no callback after the update.
            stubEngine.scheduleUpdate((Runnable) null);
            return true;
        }
    }

    // shows code completion if enabled, then requests an engine update
    private class CompleteKeyHandler extends name.mivitec.android.ui.editor.KeyHandler {
        private UpdateKeyHandler updateHandler = new UpdateKeyHandler();

        @Override
        public boolean canHandle(int code, Editable editable, int position) {
            // Accepts every key code.
            return true;
        }

        @Override
        public boolean handle(int code, Editable editable, int position) {
            // Completion runs only when enabled, but an engine update is requested on every
            // handled key.
            if (isCodeCompleteEnabled()) {
                onTextInserted(editable, position);
            }
            return updateHandler.handle(code, editable, position);
        }
    }

    private void saveProjectThenRun(IFileSystemFactory factory, IPathId selectedFolder, String name) {
        if (saveProjectFile(selectedFolder, name.trim(), factory)) {
            if (pendingAction != null) {
                // Run once, then cleared so a later save or sign-in does not repeat it.
                pendingAction.run();
                pendingAction = null;
            }
        }
    }

    private void handleDropboxAuthResult() {
        String accessToken = Auth.getOAuth2Token();
        // With no token, sign-in did not finish, so the pending action is kept and not run.
        if (accessToken != null) {
            accessTokenStore.saveToken(accessToken);
            initDropbox(accessToken);
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            }
        }
    }

    private void connectFileSystem() {
        name.mivitec.fs.GoogleApiClientHolder.getInstance().getClient().connect();
        showProgressDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The premium feature handles its own request codes first and consumes them before any
        // other handling.
        if (App.getInstance().getPremiumFeature().handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == REQUEST_CREATE_PROJECT && resultCode == RESULT_OK) {
            IPathId selectedFolder = (IPathId) data.getSerializableExtra("RESULT_FOLDER");
            openProject(selectedFolder, data.getStringExtra("RESULT_NAME"), (IFileSystemFactory) data.getSerializableExtra("FILE_SYSTEM_FACTORY"), true, null);
        } else if (requestCode == REQUEST_SAVE_FILE && resultCode == RESULT_OK) {
            saveProjectThenRun((IFileSystemFactory) data.getSerializableExtra("FILE_SYSTEM_FACTORY"), (IPathId) data.getSerializableExtra("RESULT_FOLDER"), data.getStringExtra("RESULT_NAME"));
        } else if (requestCode == REQUEST_DROPBOX_AUTH) {
            handleDropboxAuthResult();
        } else {
            if (requestCode == REQUEST_ABOUT && resultCode == RESULT_OK) {
                connectFileSystem();
            }
            if(requestCode == REQUEST_ADDONS && resultCode == RESULT_OK) {
                needCreateMenu = true;
            } else if (requestCode == REQUEST_IMPORT && resultCode == RESULT_OK) {
                final ProjectSettings settings = ProjectSettingsActivity.getSettingsFrom(data);
                project.setSettings(settings);
                showProgressDialog();
                // Settings are saved off the UI thread. The dialog is dismissed in finally so it
                // also closes when saving fails.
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

    private boolean saveProjectFile(IPathId selectedFolder, String enteredName, IFileSystemFactory factory) {
        try {
            // The project goes into a child folder named bareName, and the main file is bareName
            // plus the first source file's extension. If bareName is "demo" and getExtension gives
            // "cpp", this gives folder demo and file demo.cpp.
            String bareName = SourceProject.stripExtension(enteredName);
            saveProjectAs(new ChildPathId(selectedFolder, bareName), bareName + "." + project.getSourceFiles().get(0).getExtension(), factory );
        } catch (Throwable e) {
            String msg = getString(R.string.save_project_failed);
            log.error(msg, e);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    private void setMessage2(String message) {
        statusText.setText(message);
    }

    private void appendOutput(String text) {
        String cwd = App.getInstance().getPackageName();
        // Removes the app's private data path from compiler output.
        // "/data/data/<package>/build/a.cpp" becomes "/build/a.cpp".
        String prefix = "/data/data/" + cwd;
        text = text.replace(prefix, "");
        searchEditText.append(text);
    }



    // -- dropbox
    private IFileSystemFactory dropboxFileSystem;

    private String compiledClassName;
   
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The class name is saved only when a compile set it.
        if (compiledClassName != null) {
            outState.putString("COMPILED_CLASSNAME", compiledClassName);
        }
        outState.putBoolean("BOTTOM_PANEL_IS_COLLAPSED", bottomPanelCollapsed);
        outState.putBoolean("TINY_KEYBOARD_MODE", tinyKeyboardMode);

        outState.putInt("EXAMPLE_PROJECTS_OPENINGS", exampleProjectOpenings);
        outState.putInt("EXAMPLE_SECTIONS_OPENINGS", exampleSectionsOpenings);

        outState.putInt("STATIC_ANALYSIS_COUNTER", staticAnalysisCounter);
        // Keys written here must match the ones read back. "ANALYSIS_DIAGNOSTICS" is read in
        // onRestoreInstanceState.
        outState.putSerializable("ANALYSIS_DIAGNOSTICS", (Serializable)analysisDiagnostics);

        if(project != null) {
            // The cast means every IProject implementation kept here must also be Serializable, or
            // a ClassCastException is thrown.
            outState.putSerializable("PROJECT", (Serializable)project);
        }
        outState.putBoolean("NEED_CREATE_MENU", needCreateMenu);

        if (editor != null) {
            outState.putBundle("EDITOR", editor.getState());
        }

        log.error("save smart engine state");
        outState.putSerializable("SMART_ENGINE", (Serializable)stubEngine.getState2());
        log.error("finish save smart engine state");
        outState.putBoolean("ALLOW_BACK", allowBack);
        // dirty is set each time state is saved.
        dirty = true;
    }



    private void confirmAndCompile() {
        // Nothing to compile without source files. In a tutorial, only a lesson section can be
        // compiled.
        if(project == null || project.getSourceFiles() == null || project.getSourceFiles().size() == 0) {
            return;
        }

        if(project instanceof TutorialProject) {
            TutorialProject tutorialProject = (TutorialProject)project;
            if(tutorialProject.getCurrentSection()  == null || !(tutorialProject.getCurrentSection() instanceof TutorialLesson)) {
                return;
            }
        }

        // Only non-tutorial projects are asked before compiling. confirmAction gets both the
        // save-then-compile action and the plain compile action. Tutorial projects are always
        // saved first without asking.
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
        
        private void compileProject() {
            showProgressDialog();
            threadFactory.buildThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Cleared before compiling so a class name from an earlier build is never
                        // kept after this one.
                        compiledClassName = null;
                        File sourceFile = copySourcesForCompile();

                            startService(new Intent(MainActivity.this, CompileService.class));
                            compileConnection.startCompile(sourceFile, App.getInstance().getBuildDir().getAbsolutePath(), App.getInstance().getTempDir().getAbsolutePath());
                            // This runs on a worker thread, so the dialog is closed through
                            // runOnUiThread, both on success and on copy failure.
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
        
    private File copySourcesForCompile() throws FileSystemException {
        //copy sources to the build sources directory
        fileHelper.cleanDirectory(App.getInstance().getBuildSourcesDir(), false);
        FileSystem javaFileSystem = fileSystemFactory.build();
        File savePath = null;
        
        for(int i = 0; i < project.getSourceFiles().size(); i++) {
            FileContent fileContent = project.getFileSystem().getFile(project.getSourceFiles().get(i).getFilePath());
            String text = fileContent.read();
            // The first source file is the one handed to the compiler. The rest are only copied
            // beside it.
            if(i == 0) {
                savePath = new File(App.getInstance().getBuildSourcesDir(), fileContent.getEntry().getName());
            }
            javaFileSystem.createFile2(new AbsolutePathId(App.getInstance().getBuildSourcesDir().getAbsolutePath()), fileContent.getEntry().getName()).write(text);
        }

        //settings
        String settingsFileName = ProjectSettingsStore.getSettingsFileName(project.getTitle());
        ChildPathId settingsPath = new ChildPathId(project.getFolderPath(), settingsFileName);
        // The settings file is kept under a name built from the project title and copied under a
        // name built from the main source file name. An existing copy is deleted first because
        // createFile2 writes a new entry.
        if(project.getFileSystem().exists2(settingsPath)) {
            // savePath is set here because confirmAndCompile returns early when there are no
            // source files, so index 0 has always been copied.
            String sourceFileName = savePath.getName();
            String settingsName = ProjectSettingsStore.getSettingsFileName(sourceFileName);
            String content = project.getFileSystem().getFile(settingsPath).read();

            AbsolutePathId sourceDir = new AbsolutePathId(App.getInstance().getBuildSourcesDir().getAbsolutePath());
            ChildPathId destPath = new ChildPathId(sourceDir, settingsName);
            if(javaFileSystem.exists2(destPath)) {
                javaFileSystem.delete2(destPath);
            }
            javaFileSystem.createFile2(sourceDir, settingsName).write(content);
        }

        return savePath;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Until the repository file exists, the menu holds only the SDK install item.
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

    private void startDropboxAuth(int requestCode) {
        String appKey = getString(R.string.DROPBOX_APP_KEY);
        // When checkAppBeforeAuth returns false, no auth activity is started and no result comes
        // back for requestCode.
        boolean isSafe = AuthActivity.checkAppBeforeAuth(this, appKey, true);

        if(isSafe) {
            Intent i = AuthActivity.makeIntent(this, appKey,  "www.dropbox.com", "1");
            startActivityForResult(i, requestCode);
        }
    }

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
     * Returns true only when the file system is already initialised. Otherwise it starts Dropbox
     * or Google Drive sign-in, keeps the runnable as the action to resume, and returns false. A
     * FileSystemException also gives false.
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

    private void loadAccessToken() {
        // The Dropbox token lives in private shared preferences. When a stored token exists,
        // Dropbox is initialised at once.
        accessTokenStore = new name.mivitec.android.cppdroid.helper.DropboxTokenStore(getSharedPreferences("ACCESS_TOKEN", MODE_PRIVATE));
        String token = accessTokenStore.loadToken();
        if (token != null) {
            initDropbox(token);
        }
    }
    
    private IFileSystemFactory googleDriveFileSystem = new GoogleDriveFileSystemFactory();

    private boolean signOutGoogleDrive() {
        boolean result = true;

        // Sign-out is refused while the open project lives on Google Drive. In that case it
        // returns true, and false in every other case.
        if (project != null && project.getFileSystemFactory() instanceof GoogleDriveFileSystemFactory) {
            Toast.makeText(this, R.string.Google_signout_warning, Toast.LENGTH_LONG).show();
        } else {
            try {
                if (!googleDriveFileSystem.isInit()) {
                    Toast.makeText(this, R.string.Google_signout_not_signedin, Toast.LENGTH_LONG).show();
                } else {
                    showProgressDialog();
                    threadFactory.buildThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // deinit runs off the UI thread. The dialog and toasts go back
                                // through runOnUiThread.
                                googleDriveFileSystem.deinit();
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

    private boolean signOutDropbox() {
        boolean result = true;
        // Sign-out is refused while the open project lives on Dropbox. In that case it returns
        // true, and false in every other case.
        if (project != null && project.getFileSystemFactory() instanceof DropboxFileSystemFactory) {
            Toast.makeText(this, R.string.Dropbox_signout_warning, Toast.LENGTH_LONG).show();
        } else {
            try {
                if (!dropboxFileSystem.isInit()) {
                    Toast.makeText(this, R.string.Dropbox_signout_not_signedin, Toast.LENGTH_LONG).show();
                } else {
                    showProgressDialog();
                    threadFactory.buildThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                dropboxFileSystem.deinit();
                                // The stored token is cleared only after deinit succeeded, so a
                                // failed sign-out keeps the saved login.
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
     * Returns false only when the Google Drive file dialog was opened. Otherwise it returns true,
     * including after the premium feature request.
     */
    private boolean ensureGoogleDrive() {
        boolean result = true;
        if (project != null) {
            if (!checkGoogleDriveQuota()) {
                App.getInstance().getPremiumFeature().requestFeature(this, Feature.GOOGLE_DRIVE);
            } else {
                openFileDialog(null, googleDriveFileSystem);
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns false only when the Dropbox file dialog was opened.
     */
    private boolean ensureDropbox() {
        boolean result = true;
        if (project != null) {
            if (checkDropboxQuota()) {
                openFileDialog(null, dropboxFileSystem);
                result = false;
            }
        }
        return result;
    }

    private IFileSystemFactory fileSystemFactory = new JavaFileSystemFactory();

    private SerializableRunnable buildAction = new SerializableRunnable() {
        @Override
        public void run() {
            resumeAfterDropboxInit();
        }
    };

    private void resumeAfterDropboxInit() {
        // This action passes itself to closeThenOpen as the action to run.
        closeThenOpen(dropboxFileSystem, buildAction);
    }

    private SerializableRunnable googleDriveRunnable = new SerializableRunnable() {
        @Override
        public void run() {
            resumeAfterGoogleDriveInit();
        }
    };

    private void resumeAfterGoogleDriveInit() {
        // This action passes itself to closeThenOpen as the action to run.
        closeThenOpen(googleDriveFileSystem, googleDriveRunnable);
    }

    private int staticAnalysisCounter = 0;
}
