package name.mivitec.android.cppdroid.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.core.IProject;
import name.mivitec.android.cppdroid.core.SourceProject;
import name.mivitec.android.cppdroid.core.TutorialCode;
import name.mivitec.android.cppdroid.core.TutorialLesson;
import name.mivitec.android.cppdroid.core.TutorialProject;
import name.mivitec.android.cppdroid.core.TutorialSection;
import name.mivitec.android.cppdroid.core.TutorialSectionStore;
import name.mivitec.android.cppdroid.core.TutorialTreeAdapter;
import name.mivitec.android.cppdroid.core.TutorialTreeBuilder;
import name.mivitec.android.cppdroid.engine.SmartEngine;
import name.mivitec.android.cppdroid.feature.Feature;
import name.mivitec.android.cppdroid.helper.RecentHelper;
import name.mivitec.android.cppdroid.init.ActivityInstallListener;
import name.mivitec.android.cppdroid.module.LearnModule;
import name.mivitec.android.cppdroid.module.Module;
import name.mivitec.android.cppdroid.module.TutorialCodeAdapter;
import name.mivitec.android.ui.adapter.DiagnosticAdapter;
import name.mivitec.android.ui.dialog.TypeTextDialogListener;
import name.mivitec.android.ui.editor.CodeEditText;
import name.mivitec.android.ui.editor.CodeFormatter;
import name.mivitec.android.ui.editor.HighlightTokenKind;
import name.mivitec.android.ui.editor.Rule;
import name.mivitec.android.ui.tree.EntityTreeAdapter;
import name.mivitec.android.ui.tree.EntityTreeBuilder;
import name.mivitec.android.ui.tree.TreeBuildConfiguration;
import name.mivitec.clang.dto.diag.Diagnostic;
import name.mivitec.clang.dto.index.Entity;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.ChildPathId;
import name.mivitec.fs.FileContent;
import name.mivitec.fs.FileSystem;
import name.mivitec.fs.FileSystemException;
import name.mivitec.fs.IFileSystemFactory;
import name.mivitec.fs.IPathId;
import name.mivitec.fs.JavaFileSystemFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.polidea.treeview.InMemoryTreeStateManager;
import name.mivitec.android.ui.tree.TreeBuilder;
import pl.polidea.treeview.TreeNodeInfo;
import pl.polidea.treeview.TreeStateManager;
import pl.polidea.treeview.TreeViewList;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener, RecentHelper.HistoryListener, TypeTextDialogListener {

    private static Logger log = LoggerFactory.getLogger("CppDroid");

    private static int defaultLimit = 5;

    private static final String[] fileFormatFilter;

    private ListView diagnosticsList;
    private DiagnosticAdapter diagnosticsAdapter;

    private ListView analyzeList;
    private DiagnosticAdapter analysisAdapter;

    private RecentHelper recentHelper;

    private int exampleSectionsOpenings;

    private TutorialCodeAdapter lessonSourceAdapter;

    private TutorialCode tutorialCode;

    private IProject project;

    private ActivityInstallListener installChecker;

    private boolean needCreateMenu;

    private String compiledClassName;

    private TitlePageIndicator pageIndicator;
    private ViewPager viewPager;

    private WebView webView;

    private ViewGroup container;

    private Spinner codeSnippetSpinner;

    private CodeEditText editor;

    private TreeViewList navigatorTree;

    private EntityTreeBuilder entityTreeAdapter;
    private EntityTreeAdapter navigatorModel;
    private TreeViewList treeView;

    // tutorial tree:
    private TutorialTreeBuilder projectState;
    private TreeStateManager<TutorialSection> tutorialTreeState;
    private TutorialTreeAdapter projectAdapter;

    private ViewPager bottomContentPager;

    private TreeStateManager<Entity> entityTreeState = null;

    private SmartEngine engine = new SmartEngine();

    private boolean keyboardVisible = false;

    private Handler tinyKeyboardHandler = new Handler();
    private Runnable tinyKeyboardTask = new Runnable() {
        @Override
        public void run() {
            // The keyboard is shown only while tinyKeyboardMode is on when the task runs.
            if (tinyKeyboardMode) {
                setTinyKeyboardVisible(tinyKeyboardMode);
            }
        }
    };

    private boolean settingsChanged = false;

    private Runnable pendingTask = null;

    /**
     * Editor settings are applied before key codes and completion direction are reloaded.
     */
    private Runnable applySettingsTask = new Runnable() {
        @Override
        public void run() {
            applyEditorSettings(true);
            loadEditorKeyCodes();
            loadCodeCompleteDirection();
        }
    };

    private boolean projectLoaded = false;

    private TutorialSectionStore projectCache = new TutorialSectionStore();

    private Handler backgroundHandler = new Handler();

    private int freeTutorialLimit = 3;

    private IFileSystemFactory fileSystemFactory = new JavaFileSystemFactory();

    private class PositionedView {
        View view;
        Point position;

        public PositionedView(View view, Point position) {
            this.view = view;
            this.position = position;
        }
    }

    // schedules a new parse of the code after a change
    private class ReparseRule extends Rule {
        @Override
        public boolean matches(int code, Editable text, int position) {
            return true;
        }

        @Override
        public boolean apply(int code, Editable text, int position) {
            engine.schedule((Runnable) null);
            return true;
        }
    }

    private class CompletionRule extends Rule {
        private ReparseRule reparseRule = new ReparseRule();

        @Override
        public boolean matches(int code, Editable text, int position) {
            return true;
        }

        /**
         * Completions are refreshed only while the popup is open. The reparse always follows, and
         * its result is returned.
         */
        @Override
        public boolean apply(int code, Editable text, int position) {
            if (hasCompletionPopup()) {
                updateCompletions(text, position);
            }
            return reparseRule.apply(code, text, position);
        }
    }

    /**
     * Work runs 100 ms later. If a parse is in progress, it is queued on the engine. Otherwise it
     * runs on a new thread, off the main thread.
     */
    private void runWhenIdle(final Runnable runnable) {
        backgroundHandler.removeCallbacks(null, null);
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (engine.isParsing()) {
                    engine.schedule(runnable);
                    return;
                }
                new Thread(runnable).start();
            }
        }, 100);
    }

    private boolean handleEnterKey() {
        int level;
        int pos = editor.getSelectionEnd()-1;
        // A level of zero or less means no indent is needed. Returning true still reports the key
        // as handled.
        if ((level = engine.getLevel(pos))<=0) {
            return true;
        }

        // indent the new line
        editor.setHandleKeyCodeEvent(false);
        {
            boolean openedLine = false;
            // pos is the newline just typed, so the characters on either side of it tell whether
            // Enter was pressed directly between "{" and "}". The bounds check keeps both charAt
            // calls inside the text.
            if ((pos > 0) && ((pos < editor.getText().length() - 1))) {
                char previousChar = editor.getText().charAt(pos - 1);
                char currentChar = editor.getText().charAt(pos + 1);
                if ((previousChar == '{') && (currentChar == '}')) {
                    openedLine = true;
                }
            }
            editor.insertIndent(level);
            if (openedLine) {
                // Worked example: with pos 10, level 1 and a one-character indent string used
                // once, endPos is 10 + 1 + 1 = 12, the end of the indented blank line. The extra
                // newline goes there and the cursor returns to it, so the closing brace sits one
                // line lower.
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
     * The cursor is put back at pos, so it stays in front of the inserted text. Key handling is
     * off during the insert so no rules fire.
     */
    private boolean insertText(String text) {
        int pos = editor.getSelectionEnd();
        editor.setHandleKeyCodeEvent(false);
        editor.getText().insert(pos, text);
        editor.setHandleKeyCodeEvent(true);
        editor.setSelection(pos);
        return true;
    }

    /**
     * These lists back the two adapters. Change them in place and then notify the adapter.
     */
    private List<Diagnostic> diagnostics = new ArrayList<>();
    private List<Diagnostic> analysisDiagnostics = new ArrayList<>();

    /**
     * Reads the editor theme, so the editor must exist first. Clicking an error jumps to its
     * character offset.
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
                setCursorPosition2(entity.getLocation().getOffset());
            }
        });
    }

    /**
     * Clicking an analysis warning scrolls to its line rather than to an offset.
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

    private void initTutorialTree() {
        tutorialTreeState = new InMemoryTreeStateManager<>();
        projectState = new TutorialTreeBuilder(new TreeBuilder<TutorialSection>(tutorialTreeState));
        projectAdapter = new TutorialTreeAdapter(this, tutorialTreeState, 32);
        projectAdapter.setClickListener(new TutorialTreeAdapter.TreeItemClickListener() {
            @Override
            public void onTreeItemClick(TreeNodeInfo<TutorialSection> treeNode) {
                if (!App.getInstance().getPremiumFeature().isAvailable(Feature.TUTORIALS)) {
                    // The post-increment lets taps 0, 1 and 2 through when the limit is 3; the
                    // fourth and later taps show the feature prompt instead. The counter keeps
                    // growing on refused taps and is only checked without the TUTORIALS feature.
                    if (exampleSectionsOpenings++ >= freeTutorialLimit) {
                        showTutorialsFeature();
                        return;
                    }
                }
                openTutorialSection(treeNode.getId());
            }
        });
        projectAdapter.setTheme(editor.getTheme());
        treeView.setAdapter(projectAdapter);
        treeView.setCollapsible(true);
        treeView.setCollapsedDrawable(getResources().getDrawable(R.drawable.ic_expand_more_white_18dp));
        treeView.setExpandedDrawable(getResources().getDrawable(R.drawable.ic_expand_less_white_18dp));

    }

    private void initSourceTree() {
        entityTreeState = new InMemoryTreeStateManager<Entity>();
        entityTreeAdapter = new EntityTreeBuilder(new TreeBuilder<Entity>(entityTreeState));
        navigatorModel  = new EntityTreeAdapter(this, entityTreeState, 32);
        navigatorModel.setClickListener(new EntityTreeAdapter.ClickListener() {
            @Override
            public void onNodeClicked(TreeNodeInfo<Entity> treeNode) {
                showEditorPage();
                setCursorPosition2(treeNode.getId().getLocation().getOffset());
            }
        });
        navigatorModel.setIconProvider(new EntityTreeAdapter.IconProvider() {
            @Override
            public int getIcon(Entity entity) {
                return iconSet.getIconResource(entity.getCursorKind());
            }
        });
        // The same configuration is given to both the tree builder and the adapter so that
        // building and display agree.
        TreeBuildConfiguration configuration = new TreeBuildConfiguration();
        configuration.showTypes = true;
        configuration.sortType = TreeBuildConfiguration.SortType.AsIs;
        configuration.showParameters = true;
        navigatorModel.setConfiguration(configuration);
        navigatorModel.setTheme(editor.getTheme());
        navigatorModel.setEditor(new CodeFormatter());
        navigatorTree.setAdapter(navigatorModel);
        navigatorTree.setCollapsible(true);

        entityTreeAdapter.setConfiguration(configuration);
        navigatorTree.setCollapsedDrawable(getResources().getDrawable(R.drawable.ic_expand_more_white_18dp));
        navigatorTree.setExpandedDrawable(getResources().getDrawable(R.drawable.ic_expand_less_white_18dp));
    }

    private void openTutorialSection(TutorialSection tutorialSection) {
        // compiledClassName is reset whenever a section is opened. The cast below requires the
        // current project to be a TutorialProject.
        compiledClassName = null;
        final Module module = App.getInstance().getModuleManager().getBestAccording(project.getSettings().getLearnModuleId());

        ((TutorialProject)project).setCurrentSection(tutorialSection);
        projectAdapter.setSelectedSection(tutorialSection);

        try {
            File tutorialsInstallPath = module.getInstallPath();
            // The current section id is saved under the install folder in a file named after that
            // folder plus ".tmp". A failure is only logged, and the section still opens.
            projectCache.saveCurrentSectionId(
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

    private void updateLessonSources(TutorialSection section) {
        if (section instanceof TutorialLesson) {
            TutorialLesson lesson = (TutorialLesson)section;
            // The snippet spinner appears only when a lesson has two or more sources. With one
            // source, that source opens without a chooser.
            codeSnippetSpinner.setVisibility(lesson.getSources()==null||lesson.getSources().size()<=1 ? View.GONE : View.VISIBLE);
            if ((lesson.getSources()!=null) && (lesson.getSources().size() > 0)) {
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

    private void loadTutorialHtml(TutorialSection section, Module module) {
        try {
            String sectionPath = section.getTutorialPath()!=null ? section.getTutorialPath() : "index.html";
            IPathId sectionId = resolveSectionPath(module.getInstallPath(), section, sectionPath);

            FileSystem fs = fileSystemFactory.build();
            AbsolutePathId filePathId = new AbsolutePathId(sectionId.getAbsolutePath(project.getFileSystem()));
            FileContent content = fs.getFile(filePathId);
            String htmlPath = fs.getParentPath(filePathId);

            String data = content.read();
            String textColor = toHexColor(editor.getTheme().getTextColor());
            String backgroundColor = toHexColor(editor.getTheme().getBackgroundColor());
            // Source cells use the text color at 20% opacity, in the rgba form that CSS accepts.
            String sourceColor = MessageFormat.format("rgba({0},{1},{2}, .2)", Color.red(editor.getTheme().getTextColor()), Color.green(editor.getTheme().getTextColor()), Color.blue(editor.getTheme().getTextColor()));
            String numberColor = toHexColor(editor.getTheme().getTokenKindColor(HighlightTokenKind.NUMBER));
            String outputColor = toHexColor(editor.getTheme().getTokenKindColor(HighlightTokenKind.COMMENT));

            String[] chunks;
            chunks = htmlPath.split("/");
            StringBuilder htmlPathWithEscapedSpaces = new StringBuilder();
            for (int i=0; i < chunks.length; i++) {
                if (i > 0) {
                    htmlPathWithEscapedSpaces.append("/");
                }
                htmlPathWithEscapedSpaces.append(URLEncoder.encode(chunks[i],"utf-8"));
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
    private Runnable openCodeTask = new Runnable() {
        @Override
        public void run() {
            openTutorialCode(tutorialCode);
        }
    };

    private void openTutorialCode(TutorialCode tutorialCode) {
        TutorialSection section = ((TutorialProject)project).getCurrentSection();
        TutorialLesson lesson = (TutorialLesson)section;

        if ((lesson.getCurrentCode()!=null) && (lesson.getCurrentCode().equals(tutorialCode)) ) {
            return;
        }
        // While the engine is busy, only the latest requested code is kept and retried every 50
        // ms. Removing the pending task first ensures only one retry is queued at a time.
        if (engine.isBusy()) {
            this.tutorialCode = tutorialCode;
            delayHandler.removeCallbacks(openCodeTask);
            delayHandler.postDelayed(openCodeTask,50);
            log.warn("waiting smart engine to finish current code");
            return;
        }

        lesson.setCurrentCode(tutorialCode);
        log.warn("settings tutorial code "+tutorialCode);

        // The previous source file is detached and removed, and the engine is cleared, before the
        // new lesson code is written. This way no parse runs against the file being replaced.
        if (project.getCurrentSourceFile()!=null) {
            project.getCurrentSourceFile().setChangeListener(null);
            project.removeCode(project.getCurrentSourceFile());
            engine.clear2();
        }

        Module module = App.getInstance().getModuleManager().getBestAccording(project.getSettings().getLearnModuleId());
        IPathId sourcePath = resolveSectionPath(module.getInstallPath(), section, tutorialCode.getPath());
        try {
            FileSystem fs = fileSystemFactory.build();
            FileContent content = fs.getFile(sourcePath);
            String text = content.read();

            // The file extension follows the learn module's language: "c" in any case gives ".c",
            // and anything else gives ".cpp". An existing file with that name is deleted and
            // rewritten with the lesson text.
            String fileExt = ((LearnModule)module).getLanguage().equalsIgnoreCase("c") ? ".c" : ".cpp";
            String fileName = ((SourceProject)project).getName() + fileExt;
            ChildPathId fileId = new ChildPathId(project.getFolderPath(), fileName);
            if (fs.exists2(fileId)) {
                fs.delete2(fileId);
            }
            FileContent destinationFile = fs.createFile2(project.getFolderPath(), fileName);
            destinationFile.write(text);
            project.insertCode(fileName, true);
            project.setCurrentIndex(0);
            project.setPrimaryFile(project.getFolderPath(), fileName, true);
        } catch (FileSystemException ex) {
            log.error("",ex);
            return;
        }
        openAsSourceCodeProject(false);
    }

    private void showEditorSection() {
        setSectionVisible(TopSection.EDITOR_SECTION, true);
    }

    private void hideEditorSection() {
        setSectionVisible(TopSection.EDITOR_SECTION, false);
    }

    String[] monthNames = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};

    /**
     * Prepends character until the length is reached. Strings already that long are returned
     * unchanged; for example, "a" padded to 2 with "0" becomes "0a".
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
     * Only red, green and blue are used, and alpha is dropped. For example, a color with channels
     * 10, 11 and 12 gives "#0a0b0c".
     */
    private String toHexColor(int color) {
        return MessageFormat.format("#{0}{1}{2}", padToTwoDigits(Integer.toHexString(Color.red(color))), padToTwoDigits(Integer.toHexString(Color.green(color))), padToTwoDigits(Integer.toHexString(Color.blue(color))));
    }

    /**
     * Worked example: for path "code.cpp" in a lesson with path "l1" whose parent has path "s1",
     * resources is [code.cpp, l1, s1]. Reading it backwards gives install/s1/l1/code.cpp. Sections
     * with a null or empty path add no segment.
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

    private enum TopSection {
        NAVIGATOR_SECTION,
        TUTORIAL_NAVIGATOR_SECTION,
        TUTORIAL_SECTION,
        EDITOR_SECTION
    }

    /**
     * Does nothing when the pager is null. On viewPager, page 0 is the navigator, 1 the tutorial
     * and 2 the editor.
     */
    private void setPageSafely(ViewPager pager, int page) {
        if (pager!=null) {
            pager.setCurrentItem(page);
        }
    }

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

    private void showTutorialNavigatorPage() {
        setPageSafely(bottomContentPager, 0);
    }

    private void showTutorialSectionPage() {
        setPageSafely(bottomContentPager, 1);
    }

    private void showEditorSidePage() {
        setPageSafely(bottomContentPager, 2);
    }

    /**
     * The editor accepts input only while a project is open.
     */
    private void updateEditorEnabled() {
        boolean editorEnabled = project!=null;
        editor.setEnabled(editorEnabled);
    }

    private void promptNewProject(final boolean cpp) {
        confirmClose(new Runnable() {
            @Override
            public void run() {
                // The current project is closed before either way of creating a new one. A true
                // flag goes to the prompt-based creation, and false shows the name dialog.
                closeProject();
                if (cpp) {
                    createProjectFromPrompt();
                } else {
                    showNewProjectDialog();
                }
            }
        });
    }

    private void showNewProjectDialog() {
        final EditText input = new EditText(this);
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppThemeDialog)
            .setCancelable(true)
            .setTitle(R.string.Main_newDialog_title)
            .setView(input)
            .setPositiveButton(R.string.Main_cppProject, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Empty input ignores the click. The positive button creates a C++ project and
                    // the neutral button creates a C project.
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

    private void createProject(String projectName, boolean cpp) {
        String name = sanitizeProjectName(projectName);
        File dir = new File(App.getInstance().getProjectsDir(), name);
        // An existing folder is never reused; the user gets a toast and nothing is created. A name
        // that sanitizes to nothing resolves to the projects folder itself, which exists.
        if (dir.exists()) {
            Toast.makeText(this, MessageFormat.format(getString(R.string.Main_projectExists), name), Toast.LENGTH_LONG).show();
            return;
        }

        // An empty source file is created before opening. An IOException is only printed, and the
        // project is opened anyway.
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
     * The .c or .cpp ending is removed case-insensitively, then every non-word character is
     * stripped. For example, "My Test.CPP" becomes "MyTest".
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

    private void createProjectAt(String path, String filePath) {
        try {
            // Any failure while opening is logged and not shown to the user.
            openProject(new AbsolutePathId(path), filePath, fileSystemFactory,false, null);
        } catch (Exception e) {
            log.error("Failed to create new project", e);
        }
    }

    private void createProjectFromPrompt() {
        try {
            String[] sourcePositionAndName = createProjectFile();
            // Element 0 is the project folder and element 1 is the source file name. Errors are
            // only logged.
            createProjectAt(sourcePositionAndName[0], sourcePositionAndName[1]);
        } catch (Exception e) {
            log.error("Failed to create new project", e);
        }
    }

    /**
     * The same runnable is passed for both confirm and cancel, so onConfirmed runs whichever
     * choice is made.
     */
    public void confirmClose(final Runnable onConfirmed) {
        String message = getString(R.string.modified_close_confirmation);
        confirmAction(message, onConfirmed, onConfirmed);
    }

    private void confirmAction(String message, final Runnable onConfirmed, final Runnable onCanceled) {

        showConfirmDialog(message, onConfirmed, onCanceled, null);
    }
}
