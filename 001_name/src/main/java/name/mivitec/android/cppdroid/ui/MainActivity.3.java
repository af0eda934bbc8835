package name.mivitec.android.cppdroid.ui;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.viewpagerindicator.TitlePageIndicator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.engine.StubHeaderEngine;
import name.mivitec.android.cppdroid.core.IProject;
import name.mivitec.android.cppdroid.feature.Feature;
import name.mivitec.android.cppdroid.helper.RecentHelper;
import name.mivitec.android.helper.KeyboardHelper;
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
import name.mivitec.android.ui.dialog.TypeTextDialogListener;
import name.mivitec.android.ui.editor.CharRule;
import name.mivitec.android.ui.editor.CodeEditText;
import name.mivitec.android.ui.editor.Rule;
import name.mivitec.android.ui.editor.SuffixRule;
import name.mivitec.android.ui.editor.TriggerRule;
import name.mivitec.clang.completion.CompletionFilter;
import name.mivitec.clang.completion.CompletionFormatter;
import name.mivitec.clang.dto.complete.CompletionResult;
import name.mivitec.fs.IFileSystemThreadFactory;
import name.mivitec.fs.JavaFileSystemThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, RecentHelper.HistoryListener,
        TypeTextDialogListener {

    private static Map<Class, Integer> classMap;

    private static Logger log = LoggerFactory.getLogger("CppDroid");

    private static int defaultLimit = 5;

    private StubHeaderEngine engine = new StubHeaderEngine();
    private CompletionFormatter clangCache = new CompletionFormatter();

    private CodeEditText editor;
    private View contentView;
    private View diagnosticsPanel;
    private View analysisView;
    private View editorSection;
    private View bottomPanel;
    private View navigatorSection;
    private View tutorialSection;
    private View tutorialNavigatorSection;
    private View cursorPanel;
    private AdView adView;

    private ProgressBar progressBar;
    private TextView statusText;
    private TextView newButton;
    private TextView getPremiumText;
    private RecentHelper recentHelper;
    private DiagnosticAdapter analysisAdapter;
    private WebView webView;
    private KeyboardView keyboardView;
    private TitlePageIndicator pageIndicator;
    private ResizableLinearLayout leftResizable;
    private ResizableLinearLayout bottomResizableLayout;

    private CodeCompleteAdapter completionAdapter;
    private int completionMaxVisible;
    private ViewAnchor popupAnchor;
    private ViewGroup container;
    private ListView completionList;
    private Point cursorPoint;
    private Handler handler = new Handler();
    private CompletionFilter completer;
    private int completionStartPosition;
    private Dialog currentDialog;
    private String compiledClassName;
    private CodeCompleteDirection completeDirection;
    private ViewPager viewPager;

    private IProject project;
    private IFileSystemThreadFactory threadFactory = new JavaFileSystemThreadFactory();

    private TabPagerAdapter pagerAdapter;

    private boolean allowBack = false;
    private boolean bottomPanelCollapsed = false;
    private Bundle savedState;
    private boolean tinyKeyboardMode = false;
    private int highlightDelay = 10;
    private EditText searchEditText;
    private TitlePageIndicator bottomPageIndicator;
    private ViewPager bottomContentPager;
    private ImageView bottomToggleButton;
    private ImageView iconView;
    private ViewGroup editorContainer;

    String[] monthNames = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};

    /**
     * While a separator is dragged, the editor ignores its size changes. It re-highlights once on
     * release.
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

    private class ViewAnchor {

        View view;
        Point point;

        public ViewAnchor(View view, Point point) {
            this.view = view;
            this.point = point;
        }
    }

    public enum CodeCompleteDirection {
        ABOVE,
        BELOW,
        AUTO;

        /**
         * The stored setting is the ordinal as a string: "0" is ABOVE, "1" is BELOW, "2" is AUTO.
         * Any other number returns null, and non-numeric text throws NumberFormatException.
         * Reordering the constants changes the meaning of values already saved.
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

    private void initTopSections() {
        setupToolbar();
        // The top pager is built only when the layout has a cursor panel. Pages and titles are
        // indexed by TopSection ordinal, so reordering that enum reorders the tabs.
        if (cursorPanel != null) {
            View[] pages = new View[TopSection.values().length];
            pages[TopSection.NAVIGATOR_SECTION.ordinal()] = navigatorSection;
            pages[TopSection.TUTORIAL_NAVIGATOR_SECTION.ordinal()] = tutorialNavigatorSection;
            pages[TopSection.TUTORIAL_SECTION.ordinal()] = tutorialSection;
            pages[TopSection.EDITOR_SECTION.ordinal()] = bottomPanel;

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
        newButton.setOnClickListener(new View.OnClickListener() {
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
                new View[]{contentView, diagnosticsPanel, analysisView},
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

        initErrorList();
        initWarningList();

        leftResizable.setListener(resizeListener);
        if (bottomResizableLayout != null) bottomResizableLayout.setListener(resizeListener);

        showTutorialNavigatorPage();

        initTinyKeyboard();
    }

    public void setTinyKeyboardVisible(boolean visible) {
        tinyKeyboardMode = visible;
        // The tiny keyboard and the system soft input are mutually exclusive: showing one hides
        // the other.
        if (tinyKeyboardMode) {
            KeyboardHelper.hideSoftInput(editor);
            editor.setSoftInputShown(false);
            keyboardView.setVisibility(View.VISIBLE);
        } else {
            KeyboardHelper.showSoftInput(editor);
            editor.setSoftInputShown(true);
            keyboardView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true while fewer than highlightDelay (10) launches are stored. The check uses the
     * count before incrementing: a stored 9 returns true and saves 10, and the next call returns
     * false. The counter keeps growing on later calls that pass increment.
     */
    private boolean checkTinyKeyboardLaunches(boolean increment) {
        boolean check = true;
        SharedPreferences prefs = SettingsActivity.getAppPreferences(this);
        int number = prefs.getInt("EVALUATION_TINY_KEYBOARD_LAUNCHES", 0);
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

    private void initTinyKeyboard() {
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tinyKeyboardMode) {
                    // The premium check short-circuits, so launches are counted only for users
                    // without the feature.
                    if (App.getInstance().getPremiumFeature().hasFeature(Feature.TINY_KEYBOARD) || checkTinyKeyboardLaunches(true)) {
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
        // The layout set's factor is chosen from the orientation once, when the keyboard is
        // initialised.
        KeyboardLayoutSet layoutSet = new KeyboardLayoutSet(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0.2f : 0.4f);
        keyboardView.setLayoutFactories(new KeyboardLayouts[]{layoutSet});
        keyboardView.setTypeface(Typeface.MONOSPACE);
        keyboardView.setListener(new EditTextKeySender(editor));
    }

    private void initWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setAppCacheEnabled(false);
        // setLayerType exists only from Honeycomb on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.setHorizontalScrollBarEnabled(false);
        // Returning true stops the WebView from loading any navigated URL itself, so links inside
        // it are not followed.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
    }

    /**
     * The runnable runs only from onAnimationEnd.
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
     * The pager is hidden at once. With animation, the collapsed flag and icon change only when
     * the animation ends, so until then bottomPanelCollapsed still reads false.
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
     * Mirrors collapse: the flag and icon update at animation end, while the pager becomes visible
     * immediately.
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

    private void initEditor() {
        if (savedState != null)
            editor.restoreState(savedState);
        editor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click in the editor dismisses an open completion popup.
                if (hasCompletionPopup())
                    hideCompletion();
            }
        });
        // Every editor change marks the project and the current file modified and stores the text
        // with the selection start. It also clears compiledClassName, so a compiled result is not
        // reused for edited code.
        editor.setChangeListener(new CodeEditText.ChangeListener() {
            @Override
            public void onChanged() {
                project.setModified(true);
                project.getCurrentSourceFile().setModified(true);
                log.error("Settings program text in project");
                project.getCurrentSourceFile().setProgram(editor.getText().toString(), editor.getSelectionStart());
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

    private void loadCodeCompleteDirection() {
        SharedPreferences prefs = SettingsActivity.getAppPreferences(this);
        String key = getString(R.string.Settings_cc_direction_key);
        completeDirection = CodeCompleteDirection.findByValue(prefs.getString(key, String.valueOf(SettingsActivity.defaultCodeCompleteDirection)));
    }

    private void loadEditorKeyCodes() {
        // Rules are cleared first, so reloading after a settings change does not stack duplicate
        // triggers.
        editor.getKeyCodes().clear();

        SharedPreferences prefs = SettingsActivity.getAppPreferences(this);
        // Every editor option defaults to on when it has never been set.
        boolean autopairing = prefs.getBoolean(getString(R.string.Settings_autopairing_key), true);
        boolean autoindent = prefs.getBoolean(getString(R.string.Settings_autoindent_key), true);
        boolean autocompleteAfterDot = prefs.getBoolean(getString(R.string.Settings_cc_dot_key), true);
        boolean autocompleteAfterArrow = prefs.getBoolean(getString(R.string.Settings_cc_arrow_key), true);
        boolean autocompleteAfterAutocompleteKey = prefs.getBoolean(getString(R.string.Settings_cc_semicolon_key), true);

        if (autopairing) {
            editor.getKeyCodes().add(new CharRule(new TriggerRule.Listener() {
                @Override
                public boolean onTrigger(int start, Rule rule) {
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

        if (autoindent) {
            editor.getKeyCodes().add(new CharRule(new TriggerRule.Listener() {
                @Override
                public boolean onTrigger(int start, Rule rule) {
                    return handleEnter();
                }
            }, '\n'));
        }

        if (autocompleteAfterDot) {
            editor.getKeyCodes().add(new CharRule(new TriggerRule.Listener() {
                @Override
                public boolean onTrigger(int start, Rule rule) {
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

        // Defaults to showing three completion rows.
        completionMaxVisible = prefs.getInt(SettingsActivity.ccItemsCountKey, 3);

        // track inserted/removed text when popup is shown
        editor.getKeyCodes().add(new EditorChangeListener());
    }

    // filters the shown completion list by the text typed since the completion started
    private void onTextInserted(CharSequence text, int insertStart) {
        // The filter text runs from where completion started to the insert point. A start beyond
        // insertStart would make subSequence throw; textChangeListener hides the popup before that
        // can happen.
        CharSequence filterText = text.subSequence(completionStartPosition, insertStart);

        // An empty filter result removes the popup. Otherwise the popup is re-laid out with the
        // new list height but the same view.
        if (filterCompletionItems(filterText) == 0) { // hide completion list when empty
            hideCompletion();
        } else {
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

        int visible = Math.min(adapter.getCount(), maxVisible);
        int totalHeight = 0;

        for (int i = 0; i < visible; i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (params == null) {
            params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 250);
        }
        // Dividers sit only between visible rows, so there are visible - 1 of them.
        params.height = totalHeight + (listView.getDividerHeight() * (visible - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();

        return new Point(params.width, params.height);
    }

    /**
     * bindCompletionList must run first. It assigns completionList, which prepareCompletionList
     * then wires and measures.
     */
    private ViewAnchor createCompletionPopup(List<CompletionResult> entries) {
        View view = getLayoutInflater().inflate(R.layout.codecomplete_window, null);
        bindCompletionList(view, entries);
        Point size = prepareCompletionList(entries);
        return new ViewAnchor(view, size);
    }

    private Point prepareCompletionList(List<CompletionResult> entries) {
        completionList.setOnItemClickListener(completionClickListener);
        return measureListHeight(completionList, completionMaxVisible);
    }

    private int filterCompletionItems(CharSequence search) {
        List<CodeCompleteItem> result = completer.filter(search);
        completionAdapter = new CodeCompleteAdapter(this, result, iconSet);
        completionList.setAdapter(completionAdapter);
        return result.size();
    }

    /**
     * The filter holds the full item list built here, and the adapter is given that filter. Later
     * filtering replaces the adapter but not completer.
     */
    private void bindCompletionList(View popupView, List<CompletionResult> entries) {
        completionList = (ListView) popupView.findViewById(R.id.Autocomplete_list);

        List<CodeCompleteItem> items = new ArrayList<>();
        for (CompletionResult entry : entries) {
            CodeCompleteItem item = new CodeCompleteItem();
            item.setTitle(clangCache.formatSpannable(entry));
            item.setEntity(entry);
            items.add(item);
        }
        completionAdapter = new CodeCompleteAdapter(popupView.getContext(), items, iconSet);
        completer = new CompletionFilter(items, completionAdapter);
        completionAdapter.setFilter(completer);
        completionList.setAdapter(completionAdapter);
    }

    private void showCompletion(final List<CompletionResult> entries) {
        // The start position is taken now, before the posted runnables run, so it is the selection
        // end at the moment completion was requested.
        completionStartPosition = editor.getSelectionEnd();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Null and empty results both only show a toast; no popup is built for them.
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
                    // The delete listener is attached only while a popup exists; hideCompletion
                    // detaches it again.
                    editor.setDeleteListener(textChangeListener);
                    cursorPoint = getCursorPoint();
                    showCompletionPopup(popup);
                }
            });
        }
    }

    private RelativeLayout.LayoutParams layoutAbove(ViewAnchor popup) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(editor.getWidth(), popup.point.y);
        params.leftMargin = 0;
        // The popup's bottom edge meets the cursor line: with cursor y 400 and popup height 124,
        // the top margin is 276.
        params.topMargin = cursorPoint.y - popup.point.y;
        return params;
    }

    private RelativeLayout.LayoutParams layoutBelow(ViewAnchor popup) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(editor.getWidth(), popup.point.y);
        params.leftMargin = 0;
        // Skips one line so the popup starts under the line holding the cursor.
        params.topMargin = cursorPoint.y + editor.getLineHeight();
        return params;
    }


    // if in the top - display below, otherwise above
    private RelativeLayout.LayoutParams layoutAuto(ViewAnchor popup) {
        return cursorPoint.y < editor.getHeight() / 2.0 ? layoutBelow(popup) : layoutAbove(popup);
    }

    private RelativeLayout.LayoutParams layoutByDirection(ViewAnchor popup) {
        RelativeLayout.LayoutParams params;
        // A null direction from findByValue falls through to the AUTO layout.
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
     * Any previous popup view is removed first, so the container holds at most one. popupAnchor is
     * the marker hasCompletionPopup checks.
     */
    private void showCompletionPopup(ViewAnchor popup) {
        RelativeLayout.LayoutParams params = layoutByDirection(popup);
        if (popupAnchor != null)
            container.removeView(popupAnchor.view);
        container.addView(popup.view, params);
        popupAnchor = popup;
    }

    /**
     * Requires a popup to be shown: popupAnchor.view is dereferenced. All completion state is
     * reset so the next showCompletion starts clean.
     */
    private void hideCompletion() {
        completionAdapter = null;
        completionStartPosition = 0;
        cursorPoint = null;
        container.removeView(popupAnchor.view);
        editor.setDeleteListener(null);
        popupAnchor = null;
        completionList = null;
        completer = null;
    }

    private Runnable completeAfterDot = new Runnable() {
        @Override
        public void run() {
            showCompletion(engine.completeMember(project.getCurrentSourceFile(), editor.getCursorPosition()));
        }
    };

    private Runnable completeAfterArrow = new Runnable() {
        @Override
        public void run() {
            showCompletion(engine.completePointerMember(project.getCurrentSourceFile(), editor.getCursorPosition()));
        }
    };

    private Runnable autocompleteRunnable = new Runnable() {
        @Override
        public void run() {
            showCompletion(engine.completeScope(project.getCurrentSourceFile(), editor.getCursorPosition()));
        }
    };

    private CodeEditText.DeleteListener textChangeListener = new CodeEditText.DeleteListener() {
        @Override
        public void onTextDeleted(CharSequence text, int start, int before, int count) {
            // An edit before the completion start leaves the filter range, so the popup is closed
            // rather than refiltered.
            if (start < completionStartPosition)
                hideCompletion();
            else
                onTextInserted(text, start);
        }
    };

    private class EditorResetListener extends Rule {

        @Override
        public boolean matches(int start, Editable text, int position) {
            return true;
        }

        @Override
        public boolean onInput(int start, Editable text, int position) {
            // Clears the engine's pending task on every edit. The cast fixes which setTask
            // overload receives the null.
            engine.setTask((Runnable) null);
            return true;
        }
    }

    /**
     * Matches every input and runs on each edit. While a popup is shown, it refilters the popup
     * before the reset runs.
     */
    private class EditorChangeListener extends Rule {

        private EditorResetListener delegate = new EditorResetListener();

        @Override
        public boolean matches(int start, Editable text, int position) {
            return true;
        }

        @Override
        public boolean onInput(int start, Editable text, int position) {
            if (hasCompletionPopup()) {
                onTextInserted(text, position);
            }

            return delegate.onInput(start, text, position);
        }
    };

    private enum TopSection {NAVIGATOR_SECTION, TUTORIAL_NAVIGATOR_SECTION, TUTORIAL_SECTION, EDITOR_SECTION}

}
