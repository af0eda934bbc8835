/*
 * Settings screen for the code editor that keeps every choice in the private shared-preferences
 * file "PREFERENCES". It also shows a read-only C++ preview whose highlighting comes from a clang
 * tokenization done once. onCreate inflates the preference XML and layout, looks up every
 * preference in initPreferences, then wires listeners and loads stored values in
 * setupPreferenceListeners, which depends on those fields being set. Choosing a theme goes from
 * the FilenamePreference callback to a file dialog (request code 10), then onActivityResult,
 * loadTheme, the purchase/trial gate in applyThemeWithTrial, and finally saveThemeFilename. The
 * static helpers let other activities read the same file and apply the same theme gating.
 */
package name.mivitec.android.cppdroid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.text.Editable;
import android.util.TypedValue;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.lamerman.FileDialogActivity;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.feature.Feature;
import name.mivitec.android.cppdroid.feature.FeatureLaunchCounter;
import name.mivitec.android.ui.editor.CodeEditText;
import name.mivitec.android.ui.editor.DefaultTheme;
import name.mivitec.android.ui.editor.Highlighter;
import name.mivitec.android.ui.editor.HighlightToken;
import name.mivitec.android.ui.editor.Theme;
import name.mivitec.android.ui.editor.ThemeLoader;
import name.mivitec.android.ui.preference.FilenamePreference;
import name.mivitec.clang.SmartEngine;
import name.mivitec.clang.clang_wrapper;
import name.mivitec.clang.dto.Index;
import name.mivitec.clang.dto.TranslationUnit;
import name.mivitec.clang.dto.UnsavedFile;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.JavaFileSystemFactory;

public class SettingsActivity extends PreferenceActivity implements FilenamePreference.Listener {
    /**
     * Code-complete direction is stored as a string holding the enum ordinal, so the default is
     * the AUTO ordinal as text.
     */
    public static final int defaultCodeCompleteDirection = MainActivity.CodeCompleteDirection.AUTO.ordinal(); 
	
	/**
	 * Static, so one loader is shared by all instances of this screen.
	 */
	private static ThemeLoader themeLoader = new ThemeLoader();
    /**
     * Static, because the static applyThemeWithTrial uses it to count theme uses while the feature
     * is unpaid.
     */
    private static FeatureLaunchCounter colorThemeFeature = new FeatureLaunchCounter(Feature.COLOR_THEMES);
    /**
     * Limits the theme file dialog to files with the "adt" extension.
     */
    private static final String[] themeFileFormatFilter = new String[] { "adt" };
	
    /**
     * These keys are literal strings, while the other settings use string-resource keys; both
     * kinds go into the same "PREFERENCES" file.
     */
    public static String themeFilenameKey = "THEME_FILENAME";
    public static String fontSizeKey = "FONT_SIZE";
    public static String fontFamilyKey = "FONT_FAMILY";
    public static String autoindentCharCountKey = "AUTOINDENT_CHAR_COUNT";
    public static String ccItemsCountKey = "CC_ITEMS_COUNT";    
    
    /**
     * Computed once by setupPreview and returned unchanged by the preview highlighter; saved in
     * the instance state so a recreated screen can restore it.
     */
    private List<HighlightToken> highlightTokens;
	/**
	 * Preview editor that every look-related setting (theme, font, gutter, line numbers) is
	 * applied to right away.
	 */
	private CodeEditText editor;
	private CheckBoxPreference gutterPref;
	private CheckBoxPreference lineNumbersPref;
	private FilenamePreference themePref;
    private ListPreference fontFamilyPref;    
    private ListPreference fontSizePref;
    private CheckBoxPreference autoindentPref;
    private CheckBoxPreference autoindentTabPref;
    private ListPreference autoindentCharCountPref;
    private CheckBoxPreference autopairingPref;
    private CheckBoxPreference ccDotPref;
    private CheckBoxPreference ccArrowPref;
    private CheckBoxPreference ccSemicolonPref;
    private ListPreference ccItemsPref;
    private ListPreference ccDirectionPref;
    private CheckBoxPreference analyzePerformancePref;
    private CheckBoxPreference analyzeStylePref;
    private CheckBoxPreference analyzePortabilityPref;
    private ListPreference analyzeThreadCountPref;
    private CheckBoxPreference analyzeCoreInclusionsPref;
    private CheckBoxPreference forceAnalysisPref;
    private CheckBoxPreference showCompileOutputPref;
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Analytics session start is paired with activityStop in onStop.
    	EasyTracker.getInstance(this).activityStart(this);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	
    	EasyTracker.getInstance(this).activityStop(this);
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The layout set next has to host the preference list and also the Settings_source editor
		// that initPreferences looks up.
		addPreferencesFromResource(R.xml.settings);
		
		setContentView(R.layout.settings_activity);
		
		initPreferences();
		
		// Must run after initPreferences, because every listener and loader dereferences the
		// preference fields and the editor.
		setupPreferenceListeners();
	}
    
    private void initPreferences() {
		// findViewById only finds the preview after setContentView has run in onCreate.
		editor = (CodeEditText)findViewById(R.id.Settings_source);
		gutterPref = (CheckBoxPreference)findPreference(getString(R.string.Settings_gutter_key));
		lineNumbersPref = (CheckBoxPreference)findPreference(getString(R.string.Settings_ln_key));
		themePref = (FilenamePreference)findPreference(getString(R.string.Settings_theme_key));
		fontFamilyPref = (ListPreference)findPreference(getString(R.string.Settings_font_family_key));  	   
		fontSizePref = (ListPreference)findPreference(getString(R.string.Settings_font_size_key));
		autoindentPref = (CheckBoxPreference)findPreference(getString(R.string.Settings_autoindent_key));
		autoindentTabPref = (CheckBoxPreference)findPreference(getString(R.string.Settings_autoindent_tab_key));
        autoindentCharCountPref = (ListPreference)findPreference(getString(R.string.Settings_autoindent_char_count_key));
        autopairingPref = (CheckBoxPreference)findPreference(getString(R.string.Settings_autopairing_key));
        ccDotPref = (CheckBoxPreference)findPreference(getString(R.string.Settings_cc_dot_key));
        ccArrowPref = (CheckBoxPreference)findPreference(getString(R.string.Settings_cc_arrow_key));
        ccSemicolonPref = (CheckBoxPreference)findPreference(getString(R.string.Settings_cc_semicolon_key));
        ccItemsPref = (ListPreference)findPreference(getString(R.string.Settings_cc_items_key));
        ccDirectionPref = (ListPreference)findPreference(getString(R.string.Settings_cc_direction_key));
        analyzePerformancePref = (CheckBoxPreference)findPreference(getString(R.string.Settings_analyze_performance_key));
        analyzePortabilityPref = (CheckBoxPreference)findPreference(getString(R.string.Settings_analyze_portability_key));
        analyzeStylePref = (CheckBoxPreference)findPreference(getString(R.string.Settings_analyze_style_key));
        analyzeThreadCountPref = (ListPreference)findPreference(getString(R.string.Settings_analyze_thread_count_key));
        analyzeCoreInclusionsPref = (CheckBoxPreference)findPreference(getString(R.string.Settings_analyze_core_inclusions_key));
        forceAnalysisPref = (CheckBoxPreference)findPreference(getString(R.string.Settings_analyze_force_key));
        showCompileOutputPref = (CheckBoxPreference)findPreference(getString(R.string.Settings_compile_show_output_key));
    }
    
    /**
     * Saves the preview tokens and editor state so they can be put back after the activity is
     * recreated.
     */
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putSerializable("TOKENS", (Serializable) highlightTokens);
    	outState.putBundle("EDITOR", editor.getState());
    }
    
    /**
     * Runs after onCreate, so the restored tokens replace those setupPreview just computed;
     * re-highlighting then repaints with them.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	editor.restoreState(savedInstanceState.getBundle("EDITOR"));
    	highlightTokens = (List<HighlightToken>) savedInstanceState.getSerializable("TOKENS");
    	
    	if(editor!=null) editor.doHighlight();
    }
      
	/**
	 * Fills the preview with the sample source and blocks typing by clearing the key listener. It
	 * then has clang parse that text once, from memory, under the name "./preview.cpp", and turns
	 * the token list into highlight tokens.
	 */
	private void setupPreview() {
   	    editor.setFireHighlightOnChange(true);
        editor.setText(R.string.Settings_theme_source);
        editor.setEnabled(true);
        editor.setKeyListener(null); // to disable input
               
        final Index index = clang_wrapper.createIndex(true);
        final UnsavedFile unsavedFile = new UnsavedFile();
        unsavedFile.setFilename("./preview.cpp");
        unsavedFile.setSource(editor.getText().toString());
        // The source is passed as an unsaved file, so clang parses the in-memory text and never
        // reads "./preview.cpp" from disk; no extra compiler arguments are given.
        TranslationUnit unit = clang_wrapper.parseTranslationUnit(index, unsavedFile.getFilename(), new String[0], new UnsavedFile[] {unsavedFile}, SmartEngine.getParseFlags());        
        highlightTokens = SmartEngine.toHighlightTokens(new clang_wrapper().tokenize(unit, unsavedFile.getFilename()));
        // The translation unit is released before the index it was parsed with.
        clang_wrapper.dispose(unit);        
        clang_wrapper.dispose(index);
        
   	    // The highlighter ignores the Editable and always returns the precomputed tokens, which
   	    // holds only because input is disabled. Colors are looked up per token kind in the current
   	    // theme, so a theme change recolors the preview without reparsing.
   	    editor.setHighlighter(new Highlighter() {
			
			@Override
			public List<HighlightToken> tokenize(Editable source) {
				return highlightTokens;
			}
			
			@Override
			public int getColor(HighlightToken token, Theme theme, Editable text) {
			    return theme.getTokenKindColor(token.getKind());
			}
		}); 	   
   }
    
	private void updateLineNumbers() {
	    // Defaults to true when the key is missing, matching the default that
	    // bindCheckBoxPreference gives this checkbox.
	    SharedPreferences prefs = getPreferences();
        boolean on = prefs.getBoolean(getString(R.string.Settings_ln_key), true);
        editor.setDrawLineNumbers(on);    
        editor.invalidate();
    }
    
    private void updateGutter() {
        // Same pattern as updateLineNumbers: the missing-key default is true, then a redraw.
        SharedPreferences prefs = getPreferences();
        boolean on = prefs.getBoolean(getString(R.string.Settings_gutter_key), true);
        editor.setDrawGutter(on);
        editor.invalidate();
    }
    	    
	private void setupPreferenceListeners() {
		// The additional listener updates the preview right away; the binding itself has already
		// committed the new boolean.
		bindCheckBoxPreference(getString(R.string.Settings_gutter_key), gutterPref, true, new OnPreferenceChangeListener() {					
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean showGutter = (Boolean)newValue;
				editor.setDrawGutter(showGutter);
				editor.invalidate();
				return true;
			}
		});
		bindCheckBoxPreference(getString(R.string.Settings_ln_key), lineNumbersPref, true, new OnPreferenceChangeListener() {					
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean showLineNumbers = (Boolean)newValue;
				editor.setDrawLineNumbers(showLineNumbers);
				editor.invalidate();
				return true;
			}
		});
		
	    // The preview must have its text and highlighter before the stored theme, font and gutter
	    // settings are applied to it.
	    setupPreview();
		loadThemeFilename();
        loadFontFamily();
        loadFontSize();
		updateGutter();
		updateLineNumbers();
		bindCheckBoxPreference(getString(R.string.Settings_autoindent_key), autoindentPref, true, null);
		bindCheckBoxPreference(getString(R.string.Settings_autoindent_tab_key), autoindentTabPref, false, null);		
		loadAutoindentCharCount();
		// Theme picking goes through this activity's FilenamePreference.Listener callbacks instead
		// of an OnPreferenceChangeListener.
		themePref.setListener(this);
		fontFamilyPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(newValue!=null) {
                    // The list entry value is an index into font_family_paths; for example "2"
                    // loads the third font path and saves int 2 under FONT_FAMILY.
                    int index = Integer.parseInt(newValue.toString());
                    applyFontFamily(index);
                    saveFontFamily(index);
                }
                // Returning false stops the framework from persisting the string itself; the value
                // lives only as an int in "PREFERENCES".
                return false; // as we already set the value
            }
        });
        fontSizePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if(newValue!=null) {
                    Integer fontSize =  Integer.parseInt(newValue.toString());
                    applyFontSize(fontSize);
                    saveFontSize(fontSize);
                }
                return false; // as we already set the value
            }
        });
        autoindentCharCountPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A null value is rejected. Otherwise the text is parsed and stored as an int, and
				// returning true lets the list show the new entry.
				if(newValue==null) return false;
				
				Integer count =  Integer.parseInt(newValue.toString());
				saveAutoindentCharCount(count);				
				return true;
			}
		});
        bindCheckBoxPreference(getString(R.string.Settings_autopairing_key), autopairingPref, true, null);
        bindCheckBoxPreference(getString(R.string.Settings_cc_dot_key), ccDotPref, true, null);
        bindCheckBoxPreference(getString(R.string.Settings_cc_arrow_key), ccArrowPref, true, null);
        bindCheckBoxPreference(getString(R.string.Settings_cc_semicolon_key), ccSemicolonPref, true, null);
        loadCcItemsPref();
        ccItemsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		// A value that is not numeric text makes parseInt throw here.
        		if(newValue==null) return false;
        		
        		Integer ccItemsCount =  Integer.parseInt(newValue.toString());
        		saveCcItemsCount(ccItemsCount);
        		// Sets the list value on top of returning true, so the summary matches what was
        		// saved.
        		ccItemsPref.setValue(String.valueOf(ccItemsCount));   
        		
        		return true;
        	}
        });
        loadCcDirectionPref();
        ccDirectionPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	@Override
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		if(newValue==null) return false;
        		
        		// Stored as the raw string (an enum ordinal in text form), unlike the int-valued
        		// lists.
        		saveCcDirection((String)newValue);
        		ccDirectionPref.setValue((String) newValue);   
        		
        		return true;
        	}
        });
        bindCheckBoxPreference(getString(R.string.Settings_analyze_performance_key), analyzePerformancePref, false, null);
        bindCheckBoxPreference(getString(R.string.Settings_analyze_portability_key), analyzePortabilityPref, false, null);
        bindCheckBoxPreference(getString(R.string.Settings_analyze_style_key), analyzeStylePref, true, null);
        loadAnalyzeThreadCount();
        analyzeThreadCountPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if(newValue==null) return false;
				
				// Parsed to an int and saved under the thread-count resource key;
				// loadAnalyzeThreadCount reads it back with a default of 0.
				Integer count =  Integer.parseInt(newValue.toString());
				saveAnalyzeThreadCount(count);				
				return true;
			}
		});
        bindCheckBoxPreference(getString(R.string.Settings_analyze_core_inclusions_key), analyzeCoreInclusionsPref, false, null);
        bindCheckBoxPreference(getString(R.string.Settings_analyze_force_key), forceAnalysisPref, false, null);
        bindCheckBoxPreference(getString(R.string.Settings_compile_show_output_key), showCompileOutputPref, false, null);
	}
	
	private void loadCcItemsPref() {
	    SharedPreferences prefs = getAppPreferences(this);
        // With nothing saved, the list shows 3 items.
        int ccItemsCount = prefs.getInt(SettingsActivity.ccItemsCountKey, 3);	    
	    ccItemsPref.setValue(String.valueOf(ccItemsCount));
	}
	
	private void loadCcDirectionPref() {
	    SharedPreferences prefs = getAppPreferences(this);
        // With nothing saved, the list shows the AUTO ordinal.
        String ccDirection = prefs.getString(getString(R.string.Settings_cc_direction_key), String.valueOf(defaultCodeCompleteDirection));
        ccDirectionPref.setValue(String.valueOf(ccDirection));
    }
	
	private void saveAutoindentCharCount(Integer autoindentCharCount) {
	    SharedPreferences prefs = getAppPreferences(this);	    
	    // This local Editor shadows the preview editor field within this method.
	    SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(autoindentCharCountKey, autoindentCharCount);        
        editor.commit();
	}
	
    private void saveAnalyzeThreadCount(Integer threadCount) {
        SharedPreferences prefs = getAppPreferences(this);      
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(getString(R.string.Settings_analyze_thread_count_key), threadCount);        
        editor.commit();
    }
	
	/**
	 * Binds ui preference with config preference
	 * @param key config preference key
	 * @param pref ui preference
	 * @param defaultValue if not found in config, set default ui preference value
	 * @param additionalListener additional listener for ui preference (can be null)
	 */
	private void bindCheckBoxPreference(final String key, final CheckBoxPreference pref, boolean defaultValue, final OnPreferenceChangeListener additionalListener) {
		// The default is applied only when the key has never been written to "PREFERENCES".
		// Otherwise the checkbox keeps the state the framework restored.
		if(!getPreferences().contains(key)) {
			pref.setChecked(defaultValue);
		}
		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Every toggle is committed synchronously to "PREFERENCES" before the optional
				// extra listener runs. The extra listener's return value is ignored and the change
				// is always accepted.
				SharedPreferences.Editor editor = getPreferences().edit();
				editor.putBoolean(key, (Boolean)newValue);
				editor.commit();
				
				if(additionalListener!=null) additionalListener.onPreferenceChange(preference, newValue);
				
				return true;
			}
		});
	}
	
	/**
	 * Opens the same file as getAppPreferences, so both accessors see the same values.
	 */
	private SharedPreferences getPreferences() {
		return getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE);
	}
	
	private void applyFontSize(Integer fontSize) {
	   // Size is in scale-independent pixels. The list value is updated too, so loading at startup
	   // also syncs what the list shows.
	   editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
       fontSizePref.setValue(fontSize.toString());   	   
    }
    
    private void applyFontFamily(int fontFamilyIndex) {
        // The index must lie inside font_family_paths, or the array access throws; the path is
        // loaded from the app's assets.
        String fontPath = getResources().getStringArray(R.array.font_family_paths)[fontFamilyIndex];
        Typeface face = Typeface.createFromAsset(getAssets(), fontPath);
        editor.setTypeface(face);
        // Keeps the list selection in step with the font actually applied, both at load time and
        // after a change.
        fontFamilyPref.setValue(String.valueOf(fontFamilyIndex));
    }
    
    private void loadFontSize() {
        SharedPreferences prefs = getAppPreferences(this);
        // With nothing saved, 12 sp is applied.
        applyFontSize(prefs.getInt(fontSizeKey, 12));
    }
    
    private void loadAutoindentCharCount() {
    	SharedPreferences prefs = getAppPreferences(this);
        
        // With nothing saved, the list shows 4.
        int autoindentCharCount = prefs.getInt(autoindentCharCountKey, 4);
        autoindentCharCountPref.setValue(String.valueOf(autoindentCharCount));
    }
    
    private void loadFontFamily() {
        SharedPreferences prefs = getAppPreferences(this);
        // With nothing saved, the first font path is used.
        int index = prefs.getInt(fontFamilyKey, 0);
        applyFontFamily(index);
    }
    
    private void loadAnalyzeThreadCount() {
        SharedPreferences prefs = getAppPreferences(this);      
        // With nothing saved, the list shows 0.
        int threadCount = prefs.getInt(getString(R.string.Settings_analyze_thread_count_key), 0);
        analyzeThreadCountPref.setValue(String.valueOf(threadCount));
    }
    
    private void loadThemeFilename() {
        SharedPreferences prefs = getAppPreferences(this);        
        
        String filename = prefs.getString(themeFilenameKey, null);
        // With no saved theme nothing is applied, and the preview keeps the editor's current
        // theme. A saved theme still goes through the trial gate in loadTheme.
        if(filename!=null) loadTheme(filename);
    }
    
    /**
     * Static so other activities can read and write the same "PREFERENCES" file.
     */
    public static SharedPreferences getAppPreferences(Activity activity) {
        return activity.getSharedPreferences("PREFERENCES", Activity.MODE_PRIVATE);
    }
    
    private void loadThemeFile(String filename, CodeEditText editor, Activity launcher) {
		// The filename is set before loading, so saveThemeFilename can still store it even if
		// loading fails. Any Throwable from the loader becomes a long toast instead of a crash.
		themePref.setFilename(filename);
		try {
			Theme theme = themeLoader.load(new File(filename));
			applyTheme(editor, theme);			
		} catch (Throwable e) {
			Toast.makeText(launcher, "Failed to load theme: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}		
	}
    
    private void applyTheme(CodeEditText editor, Theme theme) {
        // Setting the theme alone does not restyle; applyTheme makes the editor use it.
        editor.setTheme(theme);
        editor.applyTheme();
    }
    
    private void loadTheme(String filename) {
    	// Passes false so this screen never opens a purchase prompt on a successful trial load.
    	// Each call while unpaid still records a launch, including the call made every time this
    	// screen is created.
    	applyThemeWithTrial(filename, this, new ThemeSelectionListener() {
    		public void onUseDefaultTheme() {
    			SettingsActivity.this.applyTheme(editor, new DefaultTheme());
    			// Clearing the filename means a following saveThemeFilename writes nothing.
    			themePref.setFilename(null);    			
    		}
    		
    		public void onThemeFileSelected(String path) {
    			loadThemeFile(path, editor, SettingsActivity.this);
    		}
		}, false);
    }
    
    public static void clearThemeFilename(Activity activity) {
        // Removing the key makes loadThemeFilename skip theme loading on the next start.
        SharedPreferences prefs = getAppPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(themeFilenameKey);
        editor.commit();    	
    }
    
    /**
     * Condition and actions to use other than default theme 
     * @param listener - callback to handle theme file selection and default theme selection
     * @param purchaseOnFirstLaunch disable or enable prompt for purchase when the theme is used during evaluation
     */
    public static void applyThemeWithTrial(String filename, Activity activity, ThemeSelectionListener listener, boolean purchaseOnFirstLaunch) {
    	// paid limitation
		boolean featureEnabled = App.getInstance().getPremiumFeature().isPurchased(Feature.COLOR_THEMES);		
		// Unpaid and past the launch limit reported by hasLaunchesAbove(15): fall back to the
		// default theme and drop the saved filename. Otherwise load the requested file and count
		// the use when unpaid.
		if(featureEnabled==false && colorThemeFeature.hasLaunchesAbove(15)) {			
        	// revert back to default theme
			listener.onUseDefaultTheme();
		    // Removing the key stops later starts from retrying the expired theme file.
		    SettingsActivity.clearThemeFilename(activity);
        	
        	Toast.makeText(activity, "\"Color themes\" feature evaluation period expired", Toast.LENGTH_SHORT).show();
        	// show purchase dialog:
        	App.getInstance().getPremiumFeature().purchase(activity, Feature.COLOR_THEMES);
		}
		else {    		
    		// inc launches count only if feature is not paid
            listener.onThemeFileSelected(filename);
            if(featureEnabled==false) {
            	// Paid users never advance the counter, so the limit check only affects unpaid
            	// use.
            	colorThemeFeature.recordLaunch();
            	// offer purchase if requested
            	if(purchaseOnFirstLaunch) App.getInstance().getPremiumFeature().purchase(activity, Feature.COLOR_THEMES);
            }
		}
    }
  
    /**
     * Callback for the two outcomes of applyThemeWithTrial: fall back to the default theme, or
     * load the given file.
     */
    public interface ThemeSelectionListener {
    	public void onUseDefaultTheme();
    	
    	public void onThemeFileSelected(String filename);
    }
    
	@Override
	public void onChooseFileClicked() {
		// The chosen file comes back through onActivityResult.
		openThemeFileDialog();
	}
	
	/**
	 * Resets to the built-in theme without the trial gate, and deletes the saved filename so the
	 * next start also uses the default.
	 */
	public void onUseDefaultFileClicked() {
	    themePref.setFilename(null);
        DefaultTheme theme = new DefaultTheme();
		applyTheme(editor, theme);
		clearThemeFilename(this);
	}
	
	private void openThemeFileDialog() {
		// FileDialogActivity reads these extras. The dialog starts in the app's themes folder,
		// allows no folder selection and shows only "adt" files.
		Intent intent = new Intent(this, FileDialogActivity.class);
		intent.putExtra("FILE_SYSTEM_FACTORY", new JavaFileSystemFactory());
		intent.putExtra("START_PATH", new AbsolutePathId(App.getInstance().getThemesDir().getAbsolutePath()));
        intent.putExtra("SELECTION_MODE", 1);
		intent.putExtra("TITLE", getString(R.string.Settings_theme_dialog_title));
		intent.putExtra("CAN_SELECT_DIR", false);
		intent.putExtra("FORMAT_FILTER", themeFileFormatFilter);
		intent.putExtra("COLOR_STATE_LIST", getResources().getColorStateList(R.color.folder_color));    		
		// Request code 10 is the one onActivityResult checks for.
		startActivityForResult(intent, 10);
	}
    
    /**
     * Used as well for onActivityResult
     * Requires filename to be already set to FilenamePreference
     */
    public void saveThemeFilename() {
    	// Nothing is saved when the trial fallback or the default-theme action has cleared the
    	// preference filename.
    	if(themePref.getFilename()!=null) {
            SharedPreferences prefs = getAppPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(themeFilenameKey, themePref.getFilename());
            editor.commit();    		
    	}
    }
  
    private void saveFontFamily(int index) {
        SharedPreferences prefs = getAppPreferences(this);
        // Each save commits synchronously, so other activities reading "PREFERENCES" see the value
        // right away.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(fontFamilyKey, index);        
        editor.commit();
    }
    
    private void saveFontSize(Integer fontSize) {
        SharedPreferences prefs = getAppPreferences(this);      
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(fontSizeKey, fontSize);        
        editor.commit();
    }

    private void saveCcItemsCount(Integer count) {
        SharedPreferences prefs = getAppPreferences(this);      
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(ccItemsCountKey, count);        
        editor.commit();
    }
    
    private void saveCcDirection(String direction) {
        SharedPreferences prefs = getAppPreferences(this);      
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getString(R.string.Settings_cc_direction_key), direction);        
        editor.commit();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Refreshes purchase state on each resume, so the trial check uses current purchase
    	// information.
    	App.getInstance().getPremiumFeature().refresh();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {			
		// The premium-feature handler sees every result first; a result it consumes, such as a
		// purchase flow, ends processing here.
		if(App.getInstance().getPremiumFeature().onActivityResult(requestCode, resultCode, data)) return;
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode==10 && resultCode==RESULT_OK) { // -1
			AbsolutePathId destFolder = (AbsolutePathId)data.getSerializableExtra("RESULT_FOLDER");
			String filename = data.getStringExtra("RESULT_NAME");
			// Joins the chosen folder and file name, for example folder "/themes" and name
			// "dark.adt" give "/themes/dark.adt".
			String resultFilename = new File(destFolder.getAbsolutePath(), filename).getAbsolutePath();
			
			loadTheme(resultFilename);
			// Must follow loadTheme, which sets the filename on the preference that
			// saveThemeFilename reads. After a trial fallback that filename is null and nothing is
			// stored.
			saveThemeFilename();
			
		}
	}

}
