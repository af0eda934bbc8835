/*
 * Shows every module of a server repository next to the locally installed modules, split into
 * library, example and tutorial tabs, and hands the user's chosen changes to the install service.
 * onCreate takes the server repository from the launch intent or downloads it on a worker thread.
 * loadModules then compares client and server modules into one shared item list, and each tab
 * shows a filtered, name-sorted view of that list. The update button turns the items' chosen
 * actions into an ordered job sent through installConnection. The connection must be subscribed,
 * which happens in onResume, for the finish event to close the screen with RESULT_OK.
 */
package name.mivitec.android.cppdroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.viewpagerindicator.TitlePageIndicator;

import java.io.Serializable;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.helper.StringUtils;
import name.mivitec.android.cppdroid.init.ActivityInstallListener;
import name.mivitec.android.cppdroid.init.FileDownloader;
import name.mivitec.android.cppdroid.init.InstallService;
import name.mivitec.android.cppdroid.init.InstallServiceConnection;
import name.mivitec.android.cppdroid.init.RepositoryLoader;
import name.mivitec.android.cppdroid.init.ServerFileUnavailableException;
import name.mivitec.android.cppdroid.init.SpaceException;
import name.mivitec.android.cppdroid.module.Demo;
import name.mivitec.android.cppdroid.module.Library;
import name.mivitec.android.cppdroid.module.Module;
import name.mivitec.android.cppdroid.module.ModuleAction;
import name.mivitec.android.cppdroid.module.ModuleId;
import name.mivitec.android.cppdroid.module.ModuleJob;
import name.mivitec.android.cppdroid.module.ModuleListAdapter;
import name.mivitec.android.cppdroid.module.ModuleListItemWithAction;
import name.mivitec.android.cppdroid.module.ModuleTask;
import name.mivitec.android.cppdroid.module.Repository;
import name.mivitec.android.cppdroid.module.Tutorial;
import name.mivitec.android.helper.ZipHelper;
import name.mivitec.android.ui.adapter.TabPagerAdapter;

/*
 * Станица с модулями - все содержимое репозитория (установленная библиотека, демо и тут.)
 */
public class AddonsActivity extends AppCompatActivity {

    /**
     * Title strip for the tabs; it is bound to pager in setupPager, once the adapter exists.
     */
    private TitlePageIndicator indicator;
    private ViewPager pager;
    private TabPagerAdapter pagerAdapter;

    /**
     * startInstallTasks is the only place a job is sent through this connection.
     */
    private InstallServiceConnection installConnection;
    private ActivityInstallListener installListener;

    private Button updateButton;

    private RepositoryLoader repositoryLoader = new RepositoryLoader();
    /**
     * Set from the intent extra, from the saved state or by the background download; buildItems
     * dereferences it, so it must be set before loadModules runs.
     */
    private Repository repository;

    /**
     * Built in setupSections with three entries; setupPager makes one tab per entry, in this
     * order.
     */
    private ModuleSection []sections;
    /**
     * Created by showProgress and reset to null by hideProgress, so the null check in hideProgress
     * lets every download outcome call it.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Passed to the loader from the worker thread; it moves the dialog toward the maximum of 100
     * that showProgress sets.
     */
    private FileDownloader.ProgressListener progressListener = new FileDownloader.ProgressListener() {
        @Override
        public void onProgress(long downloaded, long total, int percentageProgress) {
            progressDialog.setProgress(percentageProgress);
        }
    };
    private ZipHelper.ProgressListener extractListener = new ZipHelper.ProgressListener() {
        @Override
        public void onProgress(int currentEntry, int totalEntries) {
        }
    };

    /**
     * Shared by all sections: buildItems fills it, each ModuleSection keeps a filtered list of the
     * same item objects, and startInstallTasks reads each item's action, so an action picked in
     * any tab reaches the job.
     */
    private List<ModuleListItemWithAction> items = new LinkedList<ModuleListItemWithAction>();

    private final IModulesFilter demoFilter = new ModuleClassFilter(Demo.class);
    private final IModulesFilter tutorialFilter = new ModuleClassFilter(Tutorial.class);

    // Comparator каким образом сортировать модули в таблице - сортировка по отображению
    private Comparator<ModuleListItemWithAction> displayNameComparator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cancelled is the default result; only the install listener's onFinished switches it to
        // RESULT_OK, so backing out or a failed download leaves the caller with RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        if (getIntent().hasExtra("SERVER_REPOSITORY"))
            repository = (Repository) getIntent().getSerializableExtra("SERVER_REPOSITORY");

        // On completion it keeps the base listener's handling, then marks success and closes the
        // screen.
        installListener = new ActivityInstallListener(this, false, R.string.Init_error_no_internet) {
            @Override
            public void onFinished(int repositoryVersion) {
                super.onFinished(repositoryVersion);
                setResult(Activity.RESULT_OK);

                finish();
            }
        };

        // The connection delivers install events to installListener. It is subscribed in
        // onResume and unsubscribed in onPause.
        installConnection = new InstallServiceConnection(installListener);

        // Views must be looked up before setupSections, which sets the toolbar title and attaches
        // the click handler to updateButton.
        setContentView(R.layout.addons_activity);

        setupViews();

        setupSections();

        // Both paths end in loadModules; the download path reaches it later on the UI thread, so
        // the pager stays empty until then.
        if (repository == null)
            downloadRepository();
        else
            loadModules();
    }

    @Override
    protected void onPause() {
        super.onPause();

        installConnection.unsubscribe();
    }

    /**
     * Rebuilds items from both repositories and then recreates the whole pager, so each call
     * replaces the list in every tab.
     */
    private void loadModules() {
        buildItems();

        setupPager();
    }

    /**
     * Gives each module an item with a default action and the actions offered. The first pass
     * covers local modules: no server match offers removal with no default action; a server match
     * with a higher int version defaults to UPDATE; any other match defaults to no action. The
     * second pass adds server modules with no local match as INSTALL. For example, a local module
     * at int version 3 whose lookup returns a server module at 5 defaults to UPDATE.
     */
    private void buildItems() {
        this.items.clear();

        Repository clientRepository = App.getInstance().getRepository(); // локальные модули
        for (Module clientModule : clientRepository.getModules()) { // для каждого модуля в локальной репозитории
            ModuleId clientModuleId = new ModuleId(clientModule.getId().getName(),
                    clientModule.getId().getVersion(), null); // составить Id модуля

            Module serverModule = this.repository.getBestAccording(clientModuleId); // найти модуль с таким же имеем и версией
            // выразить статус модуля - если на сервере нет, то удалить
            if (serverModule == null) {
                ModuleListItemWithAction item = new ModuleListItemWithAction(
                        clientModule,
                        ModuleAction.NO_ACTION,
                        new ModuleAction[]{ModuleAction.REMOVE, ModuleAction.NO_ACTION});
                this.items.add(item);
            }
            // если на сервере есть, то обновить - если на сервере версия выше, чем на клиентской
            else if (serverModule.getId().getIntVersion() > clientModule.getId().getIntVersion()) {
                ModuleListItemWithAction item = new ModuleListItemWithAction(
                        clientModule,
                        ModuleAction.UPDATE,
                        new ModuleAction[]{ModuleAction.UPDATE, ModuleAction.NO_ACTION, ModuleAction.REMOVE});
                // Only UPDATE items carry a server module; startInstallTasks reads it to install
                // the newer version.
                item.setServerModule(serverModule);
                this.items.add(item);
            }
            // если на сервере есть и версия клиентская актуально, то ничего не делать
            else {
                ModuleListItemWithAction item = new ModuleListItemWithAction(
                        clientModule,
                        ModuleAction.NO_ACTION,
                        new ModuleAction[]{ModuleAction.NO_ACTION, ModuleAction.REMOVE});
                this.items.add(item);
            }
        }

        // пробежаться по модулям на сервере и найти тех, которых нет в локальном репозитории
        for (Module serverModule : repository.getModules())
        {
            // A server module that already matches a local one got its item in the first pass, so
            // only unmatched ones are added here; this keeps one item per module.
            Module clientModule = clientRepository.getBestAccording(new ModuleId(serverModule.getId().getName(), serverModule.getId().getVersion(), null));
            // новый модуль на сервере, которого нет у клиента, установить
            if (clientModule == null)
            {
                ModuleListItemWithAction item = new ModuleListItemWithAction(
                        serverModule,
                        ModuleAction.INSTALL,
                        new ModuleAction[]{ModuleAction.INSTALL, ModuleAction.NO_ACTION}
                );
                this.items.add(item);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate and replaces the repository reference with the saved one.
        this.repository = (Repository)savedInstanceState.getSerializable("SERVER_REPOSITORY");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the server repository under the same key the launch intent uses; it is still null
        // if the download has not finished.
        outState.putSerializable("SERVER_REPOSITORY", this.repository);
    }

    /**
     * Downloads the repository off the UI thread and posts every outcome back with runOnUiThread,
     * because dialogs, toasts and the pager may only be touched on the UI thread. Each catch
     * dismisses the progress dialog and returns, so loadModules runs only after a successful
     * download. Only the storage-space failure also closes the screen, once the user confirms.
     */
    private void downloadRepository() {
        showProgress();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Assigned on the worker thread; it is read on the UI thread only after the
                    // success runnable posted below.
                    repository = repositoryLoader.downloadRepository(progressListener, extractListener);
                } catch(final SpaceException e) { // вылетел SpaceException
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String[] filesizeTitles = getResources().getStringArray(R.array.filesize_titles);
                            StringUtils sizeFormatter = new StringUtils();
                            String required = sizeFormatter.formatSize(e.getRequiredBytes(), filesizeTitles);
                            String available = sizeFormatter.formatSize(e.getAvailableBytes(), filesizeTitles);

                            // A path under the app's data directory is shown as the localized
                            // internal-storage name instead of the raw path.
                            String path = e.getPath().getAbsolutePath().startsWith(App.getInstance().getDataDir().getAbsolutePath()) ?
                                    getString(R.string.Init_internal_storage) : e.getPath().getAbsolutePath();

                            // Passes the location, the required size and the available size as
                            // MessageFormat arguments 0, 1 and 2, with both sizes formatted using
                            // the localized unit titles.
                            String message = MessageFormat.format(
                                    getString(R.string.Init_space),
                                    path,
                                    required,
                                    available
                            );

                            new AlertDialog.Builder(AddonsActivity.this, R.style.AppThemeDialog)
                                    .setTitle(R.string.Init_error)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .create().show();
                            hideProgress();
                        }
                    });
                    return;
                } catch(ServerFileUnavailableException e) { // вылетела ServerFileUnavailableException
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AddonsActivity.this,
                                    R.string.download_failed,
                                    Toast.LENGTH_LONG).show();
                            hideProgress();
                        }
                    });
                    return;
                } catch (UnknownHostException e) { // вылетел UnknownHostException
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AddonsActivity.this,
                                    R.string.Init_error_no_internet,
                                    Toast.LENGTH_LONG).show();
                            hideProgress();
                        }
                    });
                    return;
                } catch (Throwable e) { // вылетел Throwable
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AddonsActivity.this,
                                    R.string.Init_error,
                                    Toast.LENGTH_LONG).show();
                            hideProgress();
                        }
                    });
                    return;
                }
                // если скачка репозитория прошла успешно
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        loadModules();
                    }
                });
            }
        }).start();
    }

    private void showProgress() {
        // A new dialog is made on each call; progressListener updates whatever this field holds at
        // that moment.
        progressDialog = new ProgressDialog(this, R.style.AppThemeDialog);
        progressDialog.setMessage(getString(R.string.Init_download_repository_info));
        progressDialog.setMax(100);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void setupViews() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.Modules_toolbar);
        setSupportActionBar(toolbar);
        // Turns on the up arrow that onOptionsItemSelected handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        indicator = (TitlePageIndicator)findViewById(R.id.Modules_titleIndicator);
        pager = (ViewPager)findViewById(R.id.Modules_pager);

        updateButton = (Button)findViewById(R.id.Modules_update);
    }

    private void setupSections() {
        // The array order fixes the tab order: libraries, examples, tutorials.
        getSupportActionBar().setTitle(R.string.Modules_title);
        sections = new ModuleSection[] {
                new ModuleSection(R.string.Modules_libraries, new ModuleClassFilter(Library.class)),
                new ModuleSection(R.string.Modules_examples, this.demoFilter),
                new ModuleSection(R.string.Modules_turorials, this.tutorialFilter)
        };

        this.updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startInstallTasks();
            }
        });
    }

    /**
     * Orders the job as all removals, then new installs, then installs of server versions for
     * updates, so an update removes the old local version before the newer one goes in. For
     * example, items A (UPDATE), B (INSTALL) and C (REMOVE) give REMOVE A, REMOVE C, INSTALL B,
     * then INSTALL of A's server id. Items left at NO_ACTION add no task.
     */
    private void startInstallTasks() {
        List<ModuleTask> tasks = new ArrayList<ModuleTask>();

        // удалить
        for (ModuleListItemWithAction item: this.items) {
            if (item.getAction() == ModuleAction.REMOVE || item.getAction() == ModuleAction.UPDATE) {
                tasks.add( new ModuleTask(item.getModule().getId(), ModuleAction.REMOVE) );
            }
        }
        // установить
        for (ModuleListItemWithAction item: this.items) {
            if (item.getAction() == ModuleAction.INSTALL) {
                tasks.add( new ModuleTask(item.getModule().getId(), ModuleAction.INSTALL) );
            }
        }
        // обновить
        for (ModuleListItemWithAction item: this.items) {
            if (item.getAction() == ModuleAction.UPDATE) {
                tasks.add( new ModuleTask(item.getServerModule().getId(), ModuleAction.INSTALL) );
            }
        }

        // Starts InstallService as a started service before the job is handed over through the
        // connection.
        startService(new Intent(this, InstallService.class));
        ModuleJob job = new ModuleJob();
        job.setTasks(tasks);

        installConnection.install(job);
    }

    /**
     * Builds one page per section from its ListView and title and attaches them to the pager and
     * indicator; notifyDataSetChanged makes the indicator pick up the titles before the lists are
     * filled.
     */
    private void setupPager() {
        View [] views = new View[sections.length];
        int [] titleResIds = new int[sections.length];
        for (int pos = 0; pos < sections.length; pos++) {
            views[pos] = sections[pos].getListView();
            titleResIds[pos] = sections[pos].getTitleResId();
        }
        pagerAdapter = new TabPagerAdapter(this, views, titleResIds);

        pager.setAdapter(pagerAdapter);
        indicator.setViewPager(pager);
        indicator.notifyDataSetChanged();

        for (ModuleSection section : sections) {
            // Each section filters the current items again, so this must come after buildItems.
            section.refreshList();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // The up arrow only closes the screen, leaving whatever result was last set.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The premium helper sees every result first; the base handling runs only when it returns
        // false.
        if (!App.getInstance().getPremiumFeature().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Subscribing here pairs with the unsubscribe in onPause, so install events reach the
        // listener only while the screen is in the foreground.
        installConnection.subscribe();

        // Refreshes premium state each time the screen comes back to the foreground.
        App.getInstance().getPremiumFeature().refresh();
    }

    /**
     * Opens the screen for a result: RESULT_OK once an install job finishes, otherwise
     * RESULT_CANCELED. A null repository adds no extra, so the screen downloads its own.
     */
    public static void launch(Activity context, Repository serverRepository, int requestCode) {
        Intent intent = new Intent(context, AddonsActivity.class);
        if (serverRepository != null)
            intent.putExtra("SERVER_REPOSITORY", serverRepository);
        context.startActivityForResult(intent, requestCode);
    }


    /**
     * One tab: a filter over the shared items and the ListView that shows them; refreshList
     * replaces the filtered list and the adapter on each call.
     */
    private class ModuleSection {
        private IModulesFilter filter;
        private ListView listView;
        private List<ModuleListItemWithAction> items;
        private BaseAdapter adapter;
        private int titleResId;

        public ListView getListView() {
            return listView;
        }

        public int getTitleResId() {
            return titleResId;
        }

        public ModuleSection(int titleResId, IModulesFilter filter) {
            this.titleResId = titleResId;
            this.filter = filter;
            this.listView = new ListView(AddonsActivity.this);
        }

        public void refreshList() {
            items = filter.filter(AddonsActivity.this.items);
            // Sorting the filtered list leaves the order of the shared items list unchanged.
            Collections.sort(items, displayNameComparator);
            adapter = new ModuleListAdapter(AddonsActivity.this, items);
            listView.setAdapter(adapter);
        }
    }

    private class ModuleClassFilter implements IModulesFilter {

        private Class<? extends Module> clazz;

        public ModuleClassFilter(Class<? extends Module> clazz) {
            this.clazz = clazz;
        }

        @Override
        public List<ModuleListItemWithAction> filter(List<ModuleListItemWithAction> items) {
            List<ModuleListItemWithAction> result = new ArrayList<ModuleListItemWithAction>();
            for (ModuleListItemWithAction item: items) {
                // Compares exact classes, so an instance of a subclass of the filter class is not
                // matched.
                if (item.getModule().getClass() == this.clazz) {
                    result.add(item);
                }
            }
            return result;
        }
    }

    private interface IModulesFilter extends Serializable {
        public List<ModuleListItemWithAction> filter(List<ModuleListItemWithAction> items);
    }

    {
        // Set in an instance initializer, which runs before the constructor body, so the
        // comparator is ready before any refreshList call. String.compareTo is case-sensitive and
        // compares UTF-16 code units, so for example "Zeta" sorts before "alpha".
        displayNameComparator = new Comparator<ModuleListItemWithAction>() {
            public int compare(ModuleListItemWithAction object1,
                               ModuleListItemWithAction object2) {
                return compareByDisplayName(object1, object2);
            }

            public int compareByDisplayName(ModuleListItemWithAction object1,
                                            ModuleListItemWithAction object2) {

                String name1 = object1.getModule().getId().getDisplayString();
                String name2 = object2.getModule().getId().getDisplayString();
                return name1.compareTo(name2);
            }
        };
    }
}
