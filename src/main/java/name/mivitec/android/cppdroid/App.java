/*
 * Application subclass that, when the process starts, sets up crash reporting, billing with the
 * premium feature, and the directory layout, and exposes them through a static instance. onCreate
 * runs Crashlytics, then initPurchases, then initDirs. initPurchases decodes the public key,
 * builds GooglePurchaseManager and wraps it in a FeatureManager. initDirs creates the internal
 * folders, picks an external root and places downloads and temp by free space and writability. It
 * then loads the saved module repository if one exists. Repository load and save are synchronized
 * on the instance.
 */
package name.mivitec.android.cppdroid;

import android.os.Environment;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import name.mivitec.android.billing.GooglePurchaseManager;
import name.mivitec.android.billing.InMemoryProductStore;
import name.mivitec.android.billing.PurchaseManager;
import name.mivitec.android.cppdroid.feature.Feature;
import name.mivitec.android.cppdroid.feature.FeatureManager;
import name.mivitec.android.cppdroid.init.FileDownloader;
import name.mivitec.android.cppdroid.module.ModuleCatalog;
import name.mivitec.android.cppdroid.module.Repository;
import name.mivitec.android.cppdroid.module.RepositoryStore;
import name.mivitec.android.helper.Base64Decoder;
import name.mivitec.android.helper.Base64DecoderException;
import name.mivitec.android.helper.KeyDecoder;

public class App extends MultiDexApplication {

    /**
     * Assigned in the constructor, so getInstance returns the app as soon as the platform
     * constructs it, before onCreate has run.
     */
    private static App instance;

    // key for decoding the obfuscated public key
    private static final byte[] key = "CppDroid".getBytes();

    /**
     * Reads and writes the repository file used by loadRepository and saveRepository.
     */
    private RepositoryStore repositoryStore = new RepositoryStore();
    /**
     * Null until loadRepository succeeds or createRepository is called.
     */
    private Repository repository;

    private File sdkDir;
    private File buildDir;
    private File projectsDir;
    private File tutorialsDir;
    private File tempDir;
    private File dataDir; // internal app data directory

    private File sdkTempDir;

    private File downloadsDir;
    private File buildSourcesDir;

    private File examplesDir;

    private File themesDir;

    private File rootDir; // external folder holding examples, tutorials, projects and themes

    private File repositoryFile; // persisted repository

    private FeatureManager premiumFeature;
    private PurchaseManager purchaseManager;

    private boolean debugMode;

    public static App getInstance() {
        return App.instance;
    }

    public App() {
        // Keeps the one instance the platform creates for the process.
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Installed before billing and directory setup, so it is in place when they run.
        Fabric.with(this, new Crashlytics());
        initPurchases();
        initDirs();
    }

    private void initPurchases() {
        loadPublicKey();
        // Needs purchaseManager, which loadPublicKey creates, so the order of these two calls
        // matters.
        premiumFeature = new FeatureManager(purchaseManager, Feature.PREMIUM);
    }

    private void loadPublicKey() {

        byte[] obfuscatedApplicationKey = null;
        try {
            // A decoding failure becomes a RuntimeException and aborts onCreate.
            obfuscatedApplicationKey = Base64Decoder.decode(getString(R.string.publicKey).getBytes());
        } catch (Base64DecoderException e) {
            throw new RuntimeException(e);
        }

        String publicKey = KeyDecoder.decode(obfuscatedApplicationKey, key);

        // Product details live only in memory, so they are fetched again in each new process.
        purchaseManager = new GooglePurchaseManager(publicKey, new InMemoryProductStore());
    }

    public FeatureManager getPremiumFeature() {
        return premiumFeature;
    }

    public File getSdkDir() {
        return sdkDir;
    }

    public File getBuildDir() {
        return buildDir;
    }

    public File getDownloadsDir() {
        return downloadsDir;
    }

    public File getDataDir() {
        return dataDir;
    }

    public File getSdkTempDir() {
        return sdkTempDir;
    }

    public File getBuildSourcesDir() {
        return buildSourcesDir;
    }

    public File getExamplesDir() {
        return examplesDir;
    }

    public File getProjectsDir() {
        return projectsDir;
    }

    public File getTutorialsDir() {
        return tutorialsDir;
    }

    public File getTempDir() {
        return tempDir;
    }

    public File getRootDir() {
        return rootDir;
    }

    public File getThemesDir() {
        return themesDir;
    }

    public File getRepositoryFile() {
        return repositoryFile;
    }

    public Repository getRepository() {
        return repository;
    }

    /**
     * Replaces the in-memory repository with an empty one at version 0; nothing is written until
     * saveRepository.
     */
    public void createRepository() {
        repository = new Repository();
        repository.setModules(new ArrayList<>());
        repository.setVersion(0);
    }

    private void initDirs() {
        // Internal data path built from the package name.
        dataDir = new File("/data/data/" + getPackageName());

        sdkTempDir = new File(dataDir, "sdk");
        ensureDir(sdkTempDir);

        // Sits inside the same "sdk" folder as sdkTempDir, at the path given by
        // ModuleCatalog.clangId, so sdkTempDir is its ancestor.
        sdkDir = new File(new File(dataDir, "sdk"), ModuleCatalog.clangId.getPath());
        ensureDir(sdkDir);

        buildDir = new File(dataDir, "build");
        ensureDir(buildDir);
        buildSourcesDir = new File(dataDir, "buildSources");
        ensureDir(buildSourcesDir);

        // Trying to use "CppDroid" directory on external storage
        File externalDir = new File(Environment.getExternalStorageDirectory(), "CppDroid");
        // isWritableDir also creates the directory, so the first candidate may exist on disk even
        // when the fallback is chosen.
        if (!isWritableDir(externalDir)) {
            // ..."CppDroid" on external storage is somehow not available
            // Trying to use Android/data/name.mivitec.android.cppdroid directory
            externalDir = new File(Environment.getExternalStorageDirectory(), "Android/data/name.mivitec.android.cppdroid");
        }
        ensureDir(externalDir);
        rootDir = externalDir;

        // Downloads
        // If internal storage is low on free space and external storage is writable, downloads go to external storage
        File downloadsRootDir = dataDir;
        // The threshold is 200 * 1024 * 1024 = 209,715,200 bytes. Example: with 150 MiB free
        // inside and a writable external root, downloads go to the external root's "downloads";
        // with 500 MiB free they stay under dataDir.
        if (FileDownloader.getAvailableBytes(dataDir) < 200 * 1024 * 1024) {
            // ..internal storage is low on free space
            // so if we can write to external we use it instead of internal one
            if (isWritableDir(externalDir)) {
                downloadsRootDir = externalDir;
            }
        }

        downloadsDir = new File(downloadsRootDir, "downloads");
        ensureDir(downloadsDir);

        // Examples

        examplesDir = new File(externalDir, "examples");
        ensureDir(examplesDir);

        // Tutorials

        tutorialsDir = new File(externalDir, "tutorials");
        ensureDir(tutorialsDir);

        // Projects

        projectsDir = new File(externalDir, "projects");
        ensureDir(projectsDir);

        // Temp (on SD card or internal storage if SD card is not available)

        tempDir = new File(externalDir, "temp");
        ensureDir(tempDir);
        // Tests the temp folder itself, so it also catches an external root that exists but
        // rejects writes.
        if (!isWritableDir(tempDir)) {
            tempDir = new File(dataDir, "temp");
            ensureDir(tempDir);
        }

        // Themes

        themesDir = new File(externalDir, "themes");
        ensureDir(themesDir);

        // Repository
        repositoryFile = new File(dataDir, "repository");
        // Repository is loaded only if it was saved before; load errors are not thrown
        if (repositoryFile.exists()) {
            try {
                // On failure the stack trace is printed and repository stays null, so callers need
                // createRepository before using it.
                loadRepository();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the directory if needed, then tests it by creating and deleting "test.file". It
     * returns false when the directory can't be created, when createNewFile returns false, or when
     * an IOException occurs.
     */
    private boolean isWritableDir(File dir) {
        boolean isWritableDir = false;
        if (ensureDir(dir)) {
            File testFile = new File(dir, "test.file");
            try {
                if (testFile.createNewFile()) {
                    isWritableDir = true;
                    testFile.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isWritableDir;
    }

    private boolean ensureDir(File dir) {
        // True when the path already exists or mkdirs creates it together with any missing
        // parents.
        return dir.exists() || dir.mkdirs();
    }

    /**
     * Synchronized with loadRepository, so on this instance a save and a load never run at the
     * same time.
     */
    public synchronized void saveRepository() throws Exception {
        repositoryStore.saveRepository(repository, App.getInstance().getRepositoryFile());
    }

    public synchronized void loadRepository() throws IOException {
        repository = repositoryStore.loadRepository(App.getInstance().getRepositoryFile());
    }

    public void setDebugMode(boolean enabled) {
        this.debugMode = enabled;
    }

    public boolean isDebugMode() {
        return debugMode;
    }
}
