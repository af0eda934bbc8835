/*
 * Runs a built program named by the launching intent inside a terminal emulator view, with an ad
 * banner beneath it. start packs the build directory, temp directory, class name and optional
 * argument string into an intent. onCreate unpacks them, and startSession builds the command line
 * and environment for a ShellTermSession attached to the EmulatorView. The running flag is set
 * when the session starts and cleared by the session's exit callback; it drives the toolbar
 * subtitle and whether leaving asks for confirmation. Banner ads reload on a handler loop until
 * the activity is destroyed.
 */
package name.mivitec.android.cppdroid.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import jackpal.androidterm.emulatorview.EmulatorView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.cppdroid.session.ShellTermSession;
import name.mivitec.android.cppdroid.feature.Feature;
import name.mivitec.android.helper.KeyboardHelper;

public class TerminalActivity extends AppCompatActivity {

    private EmulatorView emulatorView;
    private ShellTermSession termSession;
    private File buildDir;
    private File tmpDir;
    private String className;
    private String args;
    /**
     * True from startSession until the session's exit callback clears it; read by updateTitle and
     * confirmExit.
     */
    private boolean running = false;

    /**
     * Called by the session when its process ends. Only when termSession.isRunning() holds does it
     * clear the running state, hide the soft keyboard and show a toast.
     */
    private ShellTermSession.ExitListener sessionListener = new ShellTermSession.ExitListener() {
        @Override
        public void onExit() {
            if (termSession.isRunning()) {
                setRunning(false);
                // need to hide keyboard
                KeyboardHelper.hideKeyboard(emulatorView);
                Toast.makeText(TerminalActivity.this, R.string.Terminal_stopped_toast, Toast.LENGTH_SHORT).show();
            }
        }
    };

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

    /**
     * Every change goes through updateTitle, so the toolbar subtitle always matches the flag.
     */
    public void setRunning(boolean running) {
        this.running = running;

        updateTitle();

    }

    private void updateTitle() {
        getSupportActionBar().setTitle(R.string.Terminal_title);
        getSupportActionBar().setSubtitle(running ? R.string.Terminal_running : R.string.Terminal_stopped);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terminal_activity);
        // initViews must run first: setupBanner uses the ad views it looks up, and startSession
        // needs emulatorView.
        initViews();
        setupBanner();
        initAds();

        // The extras are read under the same keys start writes. ARGS is only present when start
        // got a non-null string, so args otherwise stays null.
        buildDir = (File) getIntent().getSerializableExtra("BUILD_DIR");
        tmpDir = (File) getIntent().getSerializableExtra("TMP_DIR");
        className = getIntent().getStringExtra("CLASSNAME");
        if (getIntent().hasExtra("ARGS")) {
            args = getIntent().getStringExtra("ARGS");
        }

        startSession();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // termSession already exists here, because onCreate started a fresh session before state
        // is restored; the saved bundle is handed to it.
        termSession.restoreState(savedInstanceState.getBundle("SESSION_STATE"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the ad reload loop so the handler no longer posts refreshes for a destroyed
        // activity.
        handler.removeCallbacks(adRefreshRunnable);

        if (termSession != null) {
            // Errors while finishing the session are swallowed so teardown still completes.
            try {
                termSession.finish();
            } catch (Exception ignored) { }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("SESSION_STATE", termSession.saveState());
    }

    private void startSession() {
        // argv[0] is the class name plus .elf, found through PATH, whose first entry is the build
        // directory. Example: className "Main" with args "-v   out.txt" gives {"Main.elf", "-v",
        // "out.txt"}, because a run of whitespace splits once.
        String executable = className + ".elf";
        List<String> argsList = new ArrayList<>();
        argsList.add(executable);
        if (args != null) {
            // FIXME: use smarter split
            String[] splitArgs = args.split("\\s+");
            for (String splitArg : splitArgs) {
                argsList.add(splitArg);
            }
        }
        // TMPDIR points the program at the app's temp directory, and the working directory below
        // is the build directory.
        String[] env = new String[] {
                "PATH=" + buildDir.getAbsolutePath() + ":/sbin:/sbin:/vendor/bin:/system/sbin:/system/bin:/system/xbin",
                "TMPDIR=" + tmpDir.getAbsolutePath()
        };
        String workingDirectory = buildDir.getAbsolutePath();
        String[] commandAndArgs = argsList.toArray(new String[argsList.size()]);
        termSession = new ShellTermSession(commandAndArgs, env, workingDirectory, sessionListener);

        // The flag is set before the session is attached, so the subtitle reads running from the
        // start.
        setRunning(true);
        emulatorView.attachSession(termSession);

        emulatorView.setDensity(getResources().getDisplayMetrics());

        emulatorView.setTextSize(14);
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.TerminalActivity_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emulatorView = (EmulatorView) findViewById(R.id.TerminalActivity_emulator);

        adContainer = (ViewGroup) findViewById(R.id.ad_container);
        adView = (AdView) findViewById(R.id.ad);
        removeAdsView = (TextView) findViewById(R.id.ad_remove_ads);
        getPremiumView = (TextView) findViewById(R.id.ad_get_premium);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow leaves only when confirmExit returns true; either way the event counts as
        // handled.
        if (item.getItemId() == android.R.id.home) {
            if (confirmExit()) {
                finish();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Set by the dialog's yes button, so any later confirmExit returns true at once.
     */
    private boolean exitConfirmed = false;

    /**
     * Returns true when leaving may go ahead now, which is when exit was already confirmed or
     * nothing is running. Otherwise it shows a non-cancelable yes/no dialog and returns false; yes
     * then finishes the activity itself, and no does nothing. If the dialog cannot be shown
     * because the window token is gone, it returns true instead.
     */
    private boolean confirmExit() {
        if (!exitConfirmed && running) {

            boolean canExit;
            try {
                new AlertDialog.Builder(this, R.style.AppThemeDialog)
                        .setTitle(R.string.confirmation)
                .setMessage(R.string.Terminal_confirm_exit)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        exitConfirmed = true;
                        finish();
                    }
                })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

                canExit = false;
            } catch (WindowManager.BadTokenException ignored) {
                // if dialog cannot be drawn we probably could exit
                canExit = true;
            }
            return canExit;
        } else {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        if (confirmExit()) {
            // Hangs up the session before the default back handling finishes the activity. On the
            // dialog path, finish() bypasses this, and the session is ended in onDestroy.
            termSession.hangup();
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Premium state is refreshed each time the screen comes back to the foreground.
        App.getInstance().getPremiumFeature().refresh();
        emulatorView.onResume();
    }

    @Override
    protected void onPause() {
        // The emulator view pauses before the activity does, the reverse of the order in onResume.
        emulatorView.onPause();
        super.onPause();
    }

    private void initAds() {
        MobileAds.initialize(this, getString(R.string.ADMOB_APP_ID));
    }

    private void setupBanner() {
        try {
            // The container is hidden when the banner-removal feature is bought or when
            // MainActivity.shouldShowBanner returns true. Any error during the check falls back to
            // showing the ad.
            if (App.getInstance().getPremiumFeature().isPurchased(Feature.REMOVE_BANNER) || (MainActivity.shouldShowBanner(this, false))) {
                adContainer.setVisibility(View.GONE);
            } else {
                showAd();
            }
        } catch (Throwable ignored) {
            // nothing to do here but keep going
            showAd();
        }
        // The two text views under the banner start purchase flows. Their results come back
        // through onActivityResult.
        removeAdsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchaseRemoveBanner();
            }
        });
        getPremiumView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                purchasePremium();
            }
        });
    }

    private void purchaseRemoveBanner() {
        App.getInstance().getPremiumFeature().purchase(this, Feature.REMOVE_BANNER);
    }

    private void purchasePremium() {
        App.getInstance().getPremiumFeature().purchase(this, Feature.PREMIUM);
    }

    private Handler handler = new Handler();
    private ViewGroup adContainer;
    private AdView adView;
    private TextView removeAdsView;
    private TextView getPremiumView;
    private AdRequest adRequest;

    /**
     * Each run reloads the ad and schedules itself again. After showAd, the banner therefore
     * reloads every 15 seconds until onDestroy removes the callback.
     */
    private Runnable adRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshAd();
        }
    };
    private void refreshAd() {
        loadAdRequest();
        scheduleAdRefresh();
    }

    private void scheduleAdRefresh() {
        handler.postDelayed(adRefreshRunnable, 15000);
    }

    private void showAd() {
        adContainer.setVisibility(View.VISIBLE);
        refreshAd();
    }

    /**
     * A new request is built for every load and kept in adRequest.
     */
    private void loadAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.setGender(AdRequest.GENDER_MALE);
        adRequest = builder.build();
        adView.loadAd(adRequest);
    }

    /**
     * A null args is left out of the intent, so hasExtra("ARGS") in onCreate is false.
     */
    public static void start(Activity context, File buildDir, File tmpDir, String className, String args) {
        Intent intent = new Intent(context, TerminalActivity.class);
        intent.putExtra("BUILD_DIR", buildDir);
        intent.putExtra("TMP_DIR", tmpDir);
        intent.putExtra("CLASSNAME", className);
        if (args != null) {
            intent.putExtra("ARGS", args);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The premium feature sees every result first. Only when it returns false does the default
        // handling run.
        if (!App.getInstance().getPremiumFeature().onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
