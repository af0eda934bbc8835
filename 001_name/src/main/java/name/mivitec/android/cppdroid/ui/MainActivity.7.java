package name.mivitec.android.cppdroid.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.lamerman.IProgressDialogFactory;
import com.viewpagerindicator.TitlePageIndicator;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.core.IProject;
import name.mivitec.android.cppdroid.core.TutorialCode;
import name.mivitec.android.cppdroid.core.TutorialProject;
import name.mivitec.android.cppdroid.core.TutorialSectionStore;
import name.mivitec.android.cppdroid.engine.StubHeaderEngine;
import name.mivitec.android.cppdroid.feature.Feature;
import name.mivitec.android.cppdroid.helper.ExamplesMenuHelper;
import name.mivitec.android.cppdroid.helper.RecentHelper;
import name.mivitec.android.cppdroid.module.Demo;
import name.mivitec.android.cppdroid.module.Tutorial;
import name.mivitec.android.cppdroid.module.TutorialCodeAdapter;
import name.mivitec.android.helper.UrlHelper;
import name.mivitec.android.ui.ResizableLinearLayout;
import name.mivitec.android.ui.dialog.TypeTextDialogFragment;
import name.mivitec.android.ui.dialog.TypeTextDialogListener;
import name.mivitec.android.ui.editor.Rule;
import name.mivitec.fs.GoogleDriveFileSystemFactory;
import name.mivitec.fs.IFileSystemFactory;
import name.mivitec.fs.IFileSystemThreadFactory;
import name.mivitec.fs.JavaFileSystemFactory;
import name.mivitec.fs.JavaFileSystemThreadFactory;
import pl.polidea.treeview.TreeViewList;

/**
 * Main editor screen. It builds the options menu and listens for preference changes, Google API
 * client connection events, recent-history events and text-dialog input.
 */
public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, RecentHelper.HistoryListener, TypeTextDialogListener {

	private static int openCount;
	private static boolean initialized;
	private static Map<Class, Integer> requestCodes;
	private static int requestCounter;
	private static final int REQUEST_CREATE_PROJECT;
	private static final int REQUEST_SAVE_FILE;
	private static final int REQUEST_ADDONS;
	private static final int REQUEST_PROJECT_SETTINGS;
	private static final int REQUEST_ABOUT;
	private static final String[] REQUIRED_PERMISSIONS;
	/**
	 * Number of section navigations tried without the tutorials feature. It is an instance field,
	 * so it starts at 0 again with every new activity instance.
	 */
	private int exampleSectionsOpenings;
	private TutorialCodeAdapter tutorialCodeAdapter;
	private TutorialCode tutorialCode;
	private IProject project;
	private boolean projectChanged;
	private AdRequest adRequest;
	private MenuItem autocompleteItem;
	private MenuItem analyzeItem;
	private MenuItem compileMenuItem;
	private MenuItem runMenuItem;
	private MenuItem runWithArgsItem;
	private SubMenu moreSubMenu;
	private MenuItem premiumItem;
	private MenuItem removeAdsItem;
	private MenuItem colorThemesItem;
	private MenuItem dropboxItem;
	private MenuItem googleDriveItem;
	private MenuItem tutorialsItem;
	private MenuItem staticAnalysisItem;
	private MenuItem tinyKeyboardItem;
	private IFileSystemFactory dropboxFileSystem;
	private SubMenu recentMenu;
	private SubMenu projectMenu;
	private MenuItem saveItem;
	private SubMenu saveAsMenu;
	private SubMenu fileMenu;
	private MenuItem closeItem;
	private MenuItem closeDeleteItem;
	private MenuItem projectSettingsItem;
	private MenuItem saveActionItem;
	private Dialog currentDialog;
	private String pendingPath;
	private MenuItem prevSectionItem;
	private MenuItem nextSectionItem;
	private MenuItem compileItem;
	private MenuItem runItem;
	private TitlePageIndicator pageIndicator;
	private TreeViewList fileTreeView;
	private TreeViewList outlineTreeView;
	private View rootView;
	private StubHeaderEngine stubHeaderEngine = new StubHeaderEngine();
	/**
	 * The editor ignores size changes while the layout is being dragged and refreshes its layout
	 * once the drag ends, not on every intermediate size.
	 */
	private ResizableLinearLayout.OnResizeListener resizeListener = new ResizableLinearLayout.OnResizeListener() {
		@Override
		public void onResizeStarted() {
			editor.setIgnoreSizeChanged(true);
		}

		@Override
		public void onResizeFinished() {
			editor.setIgnoreSizeChanged(false);
			editor.refreshLayout();
		}
	};
	/**
	 * Asks the engine for completions at the cursor in the current source file. It reads project
	 * when it runs, so a project must be open by then.
	 */
	private Runnable autocompleteRunnable = new Runnable() {
		@Override
		public void run() {
			showCompletion(stubHeaderEngine.getCompletions(project.getCurrentSourceFile(), editor.getCursorPosition()));
		}
	};
	private TutorialSectionStore tutorialSectionStore = new TutorialSectionStore();
	private Handler handler = new Handler();
	String[] monthNames = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};
	private Handler postHandler = new Handler();
	private IProgressDialogFactory progressDialogFactory = new ProgressDialogFactory();
	private IFileSystemThreadFactory fileSystemThreadFactory = new JavaFileSystemThreadFactory();
	private boolean started = false;
	private ExamplesMenuHelper examplesMenuHelper = new ExamplesMenuHelper();
	/**
	 * Count of free section navigations before the purchase offer replaces navigation.
	 */
	private int freeTutorialLimit = 3;
	private IFileSystemFactory fileSystemFactory = new JavaFileSystemFactory();
	private IFileSystemFactory googleDriveFileSystem = new GoogleDriveFileSystemFactory();
	// Group ids of the options-menu items
	private int projectGroupId = 1;
	private int fileGroupId = 2;
	private int navigationGroupId = 3;
	private int editGroupId = 4;
	private int actionsGroupId = 5;
	/**
	 * A SerializableRunnable, unlike the plain Runnables above, so it can be handed to
	 * ensureFileSystemReady.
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
	 * Pairs a view with a point.
	 */
	private class ViewPosition {
		View view;
		Point position;

		public ViewPosition(View view, Point position) {
			this.view = view;
			this.position = position;
		}
	}

	/**
	 * Editor rule that applies to every edit and drops any pending completion callback from the
	 * engine.
	 */
	private class CompletionResetRule extends Rule {
		@Override
		public boolean canApply(int start, Editable editable, int position) {
			return true;
		}

		@Override
		public boolean apply(int start, Editable editable, int position) {
			// Clearing the callback on each edit keeps a callback registered before the edit from
			// running.
			stubHeaderEngine.setCallback((Runnable) null);
			return true;
		}
	}

	/**
	 * Editor rule that applies to every edit. It keeps an open completion popup in step with the
	 * text, then resets the engine callback through the delegate.
	 */
	private class AutoCompleteRule extends Rule {
		private CompletionResetRule delegate = new CompletionResetRule();

		@Override
		public boolean canApply(int start, Editable editable, int position) {
			return true;
		}

		@Override
		public boolean apply(int start, Editable editable, int position) {
			// keep the open completion list in step with the typed text
			if (hasCompletionPopup()) {
				onTextInserted(editable, position);
			}
			// The result is the delegate's, which is always true.
			return delegate.apply(start, editable, position);
		}
	}

	/**
	 * Builds the whole options menu and stores the items that are later enabled, hidden or updated
	 * into fields.
	 */
	private void buildMenu(Menu menu) {
		// The menu is rebuilt from scratch, so clearing first keeps items from being added twice.
		menu.clear();
		projectMenu = menu.addSubMenu(R.string.Menu_project);

		// CREATE
		MenuItem createItem = projectMenu.add(R.string.Menu_new);
		// Always shown on the action bar, with its title beside the icon.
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
				closeThenOpen(fileSystemFactory, null);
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

		// Added under projectGroupId, unlike the other project entries, so it can be handled as
		// part of that group.
		saveItem = projectMenu.add(projectGroupId, 0, 0, R.string.Menu_save);
		saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				saveProjectIfNeeded();
				// Returning false leaves the click unconsumed, so Android keeps dispatching it
				// through the default item handling after the save.
				return false;
			}
		});

		// A second save entry sits directly on the action bar. Its listener matches the submenu
		// one and must be kept in step with it.
		saveActionItem = menu.add(R.string.Menu_save);
		saveActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		saveActionItem.setIcon(R.drawable.ic_save_white_24dp);
		saveActionItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				saveProjectIfNeeded();
				// Not consumed, like the submenu save entry, so both save entries behave alike.
				return false;
			}
		});

		// Save As shares projectGroupId with the save entry.
		saveAsMenu = projectMenu.addSubMenu(projectGroupId, 0, 0, R.string.Menu_save_as);

		saveAsMenu.add(R.string.Menu_save_as_fs).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (project == null) return true;
				startSaveFileDialog(null, fileSystemFactory);
				// Unlike the early return above, a started dialog leaves the click unconsumed.
				return false;
			}
		});
		saveAsMenu.add(R.string.Menu_save_as_dropbox).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The runnable is passed along with the readiness check. ensureDropbox decides the
				// click result only when the check succeeds; otherwise the click is consumed.
				if (ensureFileSystemReady(dropboxFileSystem, saveToDropboxRunnable)) {
					return ensureDropbox();
				}
				return true;
			}
		});
		saveAsMenu.add(R.string.Menu_save_as_googleDrive).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Same pattern as the Dropbox entry, with the Google Drive factory and runnable.
				if (ensureFileSystemReady(googleDriveFileSystem, saveToGoogleDriveRunnable)) {
					return ensureGoogleDrive();
				}
				return true;
			}
		});

		closeItem = projectMenu.add(R.string.Menu_close);
		closeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Closing needs an open project. The click is consumed either way.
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
				// Delete is refused with no project, for tutorial projects and inside examples.
				// These cases are consumed silently with no dialog.
				if (project == null || project instanceof TutorialProject || isInExamples()) return true;

				String fileSystemName = getFileSystemName(project.getFileSystemFactory());
				// The project title is format argument 0 and the file-system name is argument 1 in
				// the confirmation string.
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
		// Example and tutorial modules are looked up again each time the menu is built, so newly
		// found modules appear on the next rebuild.
		List examples = App.getInstance().getModuleManager().findModules(Demo.class);
		examplesMenuHelper.populateMenu(examplesMenu, examples, moduleClickListener);

		// TUTORIALS
		SubMenu tutorialsMenu = projectMenu.addSubMenu(R.string.Menu_tutorials);
		List tutorials = App.getInstance().getModuleManager().findModules(Tutorial.class);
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
		SubMenu userdataMenu = menu.addSubMenu(editGroupId, 0, 0, R.string.Menu_edit);
		MenuItem undoItem = userdataMenu.add(R.string.Menu_undo);
		undoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return undo();
			}
		});
		MenuItem redoItem = userdataMenu.add(R.string.Menu_redo);
		redoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return redo();
			}
		});
		userdataMenu.add(R.string.Menu_search).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Search needs an open project. Without one the click is consumed and nothing is
				// shown.
				if (project == null) return true;

				String searchWhat = getString(R.string.SearchDialog_message);
				TypeTextDialogFragment searchDialog = TypeTextDialogFragment.newInstance(getString(R.string.Menu_search), searchWhat, null, 0);
				// The fragment is tagged "search" in the support fragment manager. This activity
				// implements TypeTextDialogListener.
				searchDialog.show(getSupportFragmentManager(), "search");
				return true;
			}
		});

		// NAVIGATION
		SubMenu navMenu = menu.addSubMenu(navigationGroupId, 0, 0, R.string.Menu_navigation);
		navMenu.add(R.string.Menu_navigation_prev).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (!App.getInstance().getFeatureManager().isPurchased(Feature.TUTORIALS)) {
					// Post-increment counts every attempt, blocked ones included, and the count is
					// shared by all four prev/next entries. With a limit of 3, counter values 0, 1
					// and 2 navigate, and the fourth attempt (value 3) and all later ones show the
					// purchase offer.
					if (exampleSectionsOpenings++ >= freeTutorialLimit) {
						showTutorialsFeature();
						return true;
					}
				}

				openPreviousSection();
				return true;
			}
		});
		// Action-bar twin of the submenu entry. Any change to the gating must be made in both
		// listeners.
		prevSectionItem = menu.add(R.string.Menu_navigation_prev);
		prevSectionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		prevSectionItem.setIcon(R.drawable.ic_keyboard_arrow_left_white_24dp);
		prevSectionItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (!App.getInstance().getFeatureManager().isPurchased(Feature.TUTORIALS)) {
					// Same rule and the same shared counter as the navigation submenu entry, so
					// action-bar and submenu clicks use up one common free allowance.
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
				if (!App.getInstance().getFeatureManager().isPurchased(Feature.TUTORIALS)) {
					// Same rule and the same shared counter as the other prev/next entries.
					if (exampleSectionsOpenings++ >= freeTutorialLimit) {
						showTutorialsFeature();
						return true;
					}
				}

				openNextSection();
				return true;
			}
		});
		// Action-bar twin of the submenu "next" entry. Keep both listeners identical.
		nextSectionItem = menu.add(R.string.Menu_navigation_next);
		nextSectionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		nextSectionItem.setIcon(R.drawable.ic_keyboard_arrow_right_white_24dp);
		nextSectionItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (!App.getInstance().getFeatureManager().isPurchased(Feature.TUTORIALS)) {
					// Same rule and the same shared counter as the other prev/next entries.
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
				// The completion lookup goes through runWhenIdle rather than running directly from
				// the click.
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

		// Action-bar twin of the compile entry in the actions submenu.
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
		// Action-bar twin of the run entry in the actions submenu.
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
				// Settings open only with a project. The result comes back under
				// REQUEST_PROJECT_SETTINGS.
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
				UrlHelper.openUrl(MainActivity.this, "https://www.ide-blog.example");
				return true;
			}
		});

		helpMenu.add(R.string.Menu_privacy_policy).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				UrlHelper.openUrl(MainActivity.this, "https://www.ide-blog.example/p/privacy-policy.html");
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

		// Runs last, once every menu-item field above has been assigned for this build.
		updateMenuItems();
	}

}
