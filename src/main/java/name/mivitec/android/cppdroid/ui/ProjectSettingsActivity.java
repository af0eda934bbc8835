package name.mivitec.android.cppdroid.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.google.analytics.tracking.android.EasyTracker;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.core.ProjectSettings;
import name.mivitec.android.cppdroid.helper.StringUtils;
import name.mivitec.android.cppdroid.module.Library;
import name.mivitec.android.cppdroid.module.ModuleId;
import name.mivitec.android.cppdroid.module.SelectableModule;
import name.mivitec.android.cppdroid.module.SelectableModuleAdapter;
import name.mivitec.android.ui.adapter.TabPagerAdapter;

/**
 * Edits a project's compile and link options and its required libraries. The edited settings reach
 * the caller in the SETTINGS extra only when OK is pressed.
 */
public class ProjectSettingsActivity extends AppCompatActivity {

    private ProjectSettings settings;

    private TitlePageIndicator indicator;
    private ViewPager pager;
    private TabPagerAdapter pagerAdapter;

    // три EditText - компиляция C++, компиляция C и линковка
    private EditText cppOptionsEdit;
    private EditText cOptionsEdit;
    private EditText linkOptionsEdit;

    // ListView с модулями
    private ListView moduleList;
    private Button okButton;
    private SelectableModuleAdapter moduleAdapter;
    private List<SelectableModule> moduleItems = new ArrayList<SelectableModule>();

    private StringUtils stringHelper = new StringUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // если объект настроек для проекта получен и его надо использовать
        if (getIntent().hasExtra("SETTINGS"))
            // указать объект настроеки проекта и достать его из аналогичного поля из сохраненного намерения
            settings = (ProjectSettings) getIntent().getSerializableExtra("SETTINGS");

        else // если объект настроеки для проекта не был получен
            settings = new ProjectSettings(); // создать новый объект настроеки проекта

        // The layout must be set before setupViews looks up the toolbar and the pager.
        setContentView(R.layout.project_settings_activity);

        setupViews();

        // populateViews reads settings, so settings must already be assigned above.
        populateViews();

        // Back or home leaves the result as RESULT_CANCELED; only the OK button replaces it.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics start here is paired with the stop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("SETTINGS", settings);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The views were already filled in onCreate from the intent copy. This only replaces the
        // object that OK saves into.
        settings = (ProjectSettings) savedInstanceState.getSerializable("SETTINGS");
    }

    private void setupViews() {
        // получить и указать Toolbar данного контекста в разметке на основе готовых ресурсов - заголовок, кнопка назад
        Toolbar toolbar = (Toolbar)findViewById(R.id.ProjectSettings_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // получить и инициализировать индикатор и страницы из XML-файла
        indicator = (TitlePageIndicator)findViewById(R.id.ProjectSettings_indicator);
        pager = (ViewPager)findViewById(R.id.ProjectSettings_pager);

        LayoutInflater inflater = LayoutInflater.from(this); // получить LayoutInflater для макетов из ресурсов
        // надуть View - представление для страниц, которые будут находиться на двух вкладках и их заполнение из XML-файла
        View options = inflater.inflate(R.layout.project_settings_options, null); // вкладка с опциями компиляции
        findOptionEdits(options); // найти поля для опций компиляции на вкладке
        View modules = inflater.inflate(R.layout.project_settings_modules, null); // вкладка с необходимыми модулями
        findModuleList(modules); // найти список модулей на вкладке
        // считаны View для двух страниц адаптера
        View [] views = new View[] { options, modules };
        // The page order matches the title order: options first, then requirements.
        pagerAdapter = new TabPagerAdapter(this, views, new int[] { R.string.ProjectSettings_options, R.string.ProjectSettings_requirements });

        // настройка адаптера с вкладками-ViewPager и индикатора этих вкладок
        pager.setAdapter(pagerAdapter);
        indicator.setViewPager(pager);

        okButton = (Button)findViewById(R.id.ProjectSettings_okButton);
    }

    private void findModuleList(View view) {
        moduleList = (ListView)view.findViewById(R.id.ProjectSettings_list);
    }

    private void findOptionEdits(View view) {
        // поля для ввода информации о опциях
        cppOptionsEdit = (EditText)view.findViewById(R.id.ProjectSettings_cppOptions);
        cOptionsEdit = (EditText)view.findViewById(R.id.ProjectSettings_cOptions);
        linkOptionsEdit = (EditText)view.findViewById(R.id.ProjectSettings_linkOptions);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else result = super.onOptionsItemSelected(item);

        return result;
    }

    private void populateViews() {

        getSupportActionBar().setTitle(R.string.ProjectSettings_title);
        // менять содержимое строк для ввода информации об опциях
        showOptions(cppOptionsEdit, settings.getCompileCppOptions());
        showOptions(cOptionsEdit, settings.getCompileCOptions());
        showOptions(linkOptionsEdit, settings.getLinkOptions());

        // Only libraries installed locally are listed. Each one starts selected if its id is
        // contained in the requirements; with null requirements, none start selected.
        for (Library library: App.getInstance().getRepository().findModules(Library.class)) { // все библиотеки из локальной репозитории
            SelectableModule item = new SelectableModule(); // создать объект с данными о модуле
            item.setSelected(settings.getRequirements() != null && settings.getRequirements().contains(library.getId())); // отмечен ли модуль как требуемый
            item.setModule(library); // модуль
            moduleItems.add(item); // добавить в список
        }
        moduleAdapter = new SelectableModuleAdapter(this, moduleItems); // создать адаптер (преобразователь данных в View) для списка модулей
        moduleList.setAdapter(moduleAdapter); // и указать его для использования в элементе ListView
        moduleList.setOnItemClickListener(new AdapterView.OnItemClickListener() { // назначить слушатель нажатий на элемент списка модулей
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter built from moduleItems, so the toggled object is
                // the same one saveRequirements reads.
                SelectableModule item = moduleAdapter.getItem(position); // элемент в позиции нажатия
                item.setSelected(!item.getSelected()); // переключить выбор
                moduleAdapter.notifyDataSetChanged(); // оповестить адаптер
            }
        });

        // Options and requirements are written into settings before returnResult puts the object
        // into the result intent.
        okButton.setOnClickListener(new View.OnClickListener() { // кнопка ввода настроек
            public void onClick(View view) {
                saveOptions(); // сохранить информацию об опциях сборки
                saveRequirements(); // сохранить информацию опциях модулей
                returnResult(); // вернуть результат
                finish(); // и завершить действие
            }
        });
    }

    /**
     * Replaces the whole requirement list with the selected libraries from the list. A previous
     * requirement that is not among the local libraries is not kept.
     */
    private void saveRequirements() {
        List<ModuleId> requirements = new ArrayList<ModuleId>();
        for (SelectableModule item: moduleItems) {
            if (item.getSelected()) {
                requirements.add(item.getModule().getId());
            }
        }
        settings.setRequirements(requirements);
    }

    // отображение информации об опциях сборки
    private void showOptions(EditText optionsEdit, List<String> optionsList) {
        // объединить опции через пробел
        optionsEdit.setText(stringHelper.joinStrings(optionsList, " "));
    }

    /**
     * Uses the same key as launch and getSettingsFrom.
     */
    private void returnResult() {
        // создать новое намерение, поместить в него поле проекта и сохранить результат
        Intent intent = new Intent();
        intent.putExtra("SETTINGS", settings); // поместить объект с настройками проекта
        setResult(RESULT_OK, intent);
    }

    private void saveOptions() {
        saveCppOptions(); // сохранить опции для компиляции C++
        saveCOptions(); // сохранить опции для компиляции C
        saveLinkOptions(); // сохранить опции для настройки линковки программы
    }

    private void saveLinkOptions() {
        // получить настройки для линковки и сохранить в настройки
        settings.setLinkOptions(parseOptions(linkOptionsEdit));
    }

    /**
     * Splits on single spaces, the reverse of showOptions. An option that contains a space, such
     * as a quoted path, comes back as separate entries.
     */
    private List<String> parseOptions(EditText optionsEdit) {
        String text = optionsEdit.getText().toString();
        // возвращает список строк
        return stringHelper.splitString(text, " "); // разделяет строки в параметре
    }

    private void saveCOptions() {
        // сохранить опции для компиляции C
        settings.setCompileCOptions(parseOptions(cOptionsEdit));
    }

    private void saveCppOptions() {
        // сохранить опции для компиляции C++
        settings.setCompileCppOptions(parseOptions(cppOptionsEdit));
    }

    /**
     * A null settings is left out of the intent, so the page starts from a new ProjectSettings.
     */
    public static void launch(Activity context, ProjectSettings settings, int requestCode) {
        // начать новую активность по заданному контексту
        Intent intent = new Intent(context, ProjectSettingsActivity.class);
        if (settings != null) // если настройки переданы, они добавятся в Intent для новой активности
            intent.putExtra("SETTINGS", settings);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Meant for the data intent of a RESULT_OK result. It returns null when the extra is absent.
     */
    public static ProjectSettings getSettingsFrom(Intent data) {
        return (ProjectSettings)data.getSerializableExtra("SETTINGS");
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().getPremiumFeature().refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The premium feature sees the result first. Only results it does not handle reach the
        // default handling.
        if (!App.getInstance().getPremiumFeature().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
