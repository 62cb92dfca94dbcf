/*
 * Application class that runs once per process: it gives WebView a per-process data directory,
 * runs main-process setup, loads saved state and, when the stored "splash" flag is nonzero,
 * manages an app-open ad shown when the app returns to the foreground. Many public static fields
 * serve as process-wide flags that other screens read and write, such as legacyMode and
 * splashEnabled, which BaseActivity sets. Activity lifecycle callbacks record the activity started
 * while no ad is on screen. The process ON_START event then passes that activity to
 * SplashAdManager, which shows a fresh ad if one is loaded, or lets the caller continue and loads
 * one for next time.
 */
package bible.ligne.audio.francais.courant;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

import helpers.Analytics;
import helpers.AppUtils;

public class PassaitSenvo extends androidx.multidex.MultiDexApplication implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    public static int launchCount;
    public static int bootCount;
    public static int maxRetries;
    public static int retryCount;
    public static int errorCount;
    public static int sessionLimit;
    public static int lastVersion;
    public static int splashCount;
    public static int idleSeconds;

    public static boolean debugMode;
    public static boolean premiumUser;
    public static boolean rateDialogShown;
    public static boolean firstRun;
    public static boolean nightMode;
    public static boolean configLoaded;
    public static boolean legacyMode;
    public static boolean appPaused;
    public static boolean sawOnboarding;
    public static boolean notificationsReady;

    // ---- Splash feature ----
    public static boolean splashEnabled;
    public static boolean adsEnabled;
    public static boolean adsInitialised;
    public static boolean fullScreenShown;
    public static boolean adLoading;
    public static boolean startupReady;
    /**
     * Volatile, so a write made on one thread is seen by reads on other threads.
     */
    public static volatile boolean loadingFinished;
    public static boolean splashStarted;
    public static boolean openedFromReminder;

    /**
     * Set at the start of onCreate and returned by getAppContext; it stays null until then.
     */
    private static Context appContext;
    public static String processName;

    private final Analytics analytics = Analytics.instance;
    private final AppUtils storage = AppUtils.instance;
    /**
     * Created only when splashEnabled is true at startup and null otherwise, which is why
     * onActivityStarted and onMoveToForeground test that flag before using it.
     */
    public SplashAdManager splashAdManager;

    // Activity started while the splash ad is enabled
    private Activity foregroundActivity;
    private int permissionSlide;

    // Helper method to get the process name
    private String getProcessName(Context context) {
        // Returns null when there is no context, no ActivityManager or process list, or no running
        // process whose pid matches this one.
        if (context == null) return null;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                // Matches this process by pid; the first running process with the same pid
                // supplies the name.
                if (processInfo.pid == android.os.Process.myPid()) {
                    return processInfo.processName;
                }
            }
        }
        return null;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public int getPermissionSlide() {
        return permissionSlide;
    }

    public void setPermissionSlide(int id) {
        permissionSlide = id;
    }

    /**
     * Relies on splashAdManager, which exists only if the splash flag was on at startup.
     */
    public void showFullScreenAd(Activity activity, AdCallback callback) {
        splashAdManager.showFullScreen(activity, callback);
    }

    /**
     * Tells the caller it may go on: after the ad is closed or fails to show, or at once when no
     * fresh ad is ready. It is not called when an ad is already on screen.
     */
    public interface AdCallback {
        void onFinished();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    // Track the started activity
    @Override
    public void onActivityStarted(Activity activity) {
        // Only activities started while no ad is displayed are kept, so the ad's own screen never
        // replaces the recorded one.
        if (splashEnabled && !splashAdManager.fullScreenShowing) {
            foregroundActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Registered before any activity starts, so every onActivityStarted reaches this object.
        registerActivityLifecycleCallbacks(this);
        // Must be assigned before the SplashAdManager constructor at the end of onCreate, because
        // that constructor reads its resources through appContext.
        appContext = getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName(this);
            if (processName != null && !getPackageName().equals(processName)) {
                // From Android P, processes that use WebView need separate data directories, so
                // each non-main process gets its own name as the suffix.
                WebView.setDataDirectorySuffix(processName);
            }
        }

        // Only run in the main process
        if (appContext.getPackageName().equals(getProcessName(this))) {
            // These run only in the main process; if the process name cannot be found, the
            // comparison is false and both calls are skipped.
            storage.setUpMainProcess(appContext.getApplicationContext());
            storage.finishMainProcessSetUp(appContext.getApplicationContext());
        }

        // Read the splash flag
        splashEnabled = appContext.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE).getInt("splash",
                Integer.parseInt(getString(R.string.kavaiePlaint))) != 0;

        storage.loadAppState(appContext);

        // The observer and the manager are only set up when the flag read above is nonzero.
        if (splashEnabled) {
            // Register lifecycle observer
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

            splashAdManager = new SplashAdManager();
        }

        // Force the overflow menu button even on devices with a hardware menu key
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                ViewConfiguration config = ViewConfiguration.get(this);
                // Clearing this framework field makes the system treat the device as having no
                // hardware menu key; any reflection failure leaves the default behaviour.
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            } catch (Exception ex) {
                // Ignore
            }
        }
    }

    // Show the ad when the app comes to the foreground
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    protected void onMoveToForeground() {
        if (splashEnabled) {
            // Consumes the recorded activity and then clears it, so a later foreground event does
            // not reuse an old screen.
            splashAdManager.showOnStart(foregroundActivity);
            foregroundActivity = null;
        }
    }

    /**
     * Inner class, so its callbacks can reach the outer analytics and the static flags directly.
     */
    private class SplashAdManager {
        private final String splashUnitId; // Ad unit id
        private AppOpenAd interstitialAd;     // Loaded ad
        private boolean splashLoading;
        /**
         * Also read by the outer onActivityStarted to stop recording activities while an ad is on
         * screen.
         */
        private boolean fullScreenShowing;
        /**
         * Time of the last successful load in epoch milliseconds; it is 0 until a load finishes.
         */
        private long lastLoadTime;

        public SplashAdManager() {
            interstitialAd = null;
            splashLoading = false;
            lastLoadTime = 0;
            fullScreenShowing = false;
            splashUnitId = appContext.getResources().getString(R.string.trenvoyJeremi);
            adsInitialised = true;
        }


        // Called when the app comes to the foreground
        private void showOnStart(Activity act) {
            // Nothing waits for a foreground ad, so the callback does nothing.
            showFullScreen(act, new AdCallback() {
                @Override
                public void onFinished() {
                }
            });
        }


        // Show the ad if one is ready, otherwise continue and load one
        private void showFullScreen(Activity activity, AdCallback callback) {

            // Returns without calling the callback, so a second request made while an ad is shown
            // is dropped.
            if (fullScreenShowing) return;

            if (!isAdReady()) {
                // The caller continues at once and a load starts in the background, so only a
                // later request can show this ad.
                callback.onFinished();
                loadSplash(activity);
                return;
            }

            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Dropping the shown ad makes isAdReady false, so the next request loads a new
                    // one.
                    interstitialAd = null;
                    fullScreenShowing = false;
                    adLoading = false;
                    callback.onFinished();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError e) {
                    interstitialAd = null;
                    fullScreenShowing = false;
                    callback.onFinished();
                    adLoading = false;
                    analytics.logEvent(appContext, "Admob", "FullScreen", "Error: " + e.getMessage());
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    fullScreenShown = true;
                    adLoading = false;
                }
            });

            // Set before show(), so any request made while the ad is on screen returns early.
            fullScreenShowing = true;
            interstitialAd.show(activity);
        }

        // Private method for loading the splash ad
        private void loadSplash(Context context) {
            // Avoids starting a second load while one is running or while a fresh ad is already
            // held.
            if (splashLoading || isAdReady()) {
                return;
            }

            splashLoading = true;
            AdRequest.Builder adBuilder = new AdRequest.Builder();
            // Ten seconds, as 10 * 1000 ms.
            adBuilder.setHttpTimeoutMillis(10 * 1000);
            AdRequest adRequest = adBuilder.build();

            AppOpenAd.load(context, splashUnitId, adRequest, 1,
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            analytics.logEvent(context, "Admob", "Splash", "Error: " + loadAdError.getMessage());
                            splashLoading = false;
                            adLoading = true;
                        }

                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            interstitialAd = ad;
                            splashLoading = false;
                            adLoading = true;
                            // Starts the freshness window that isFresh measures.
                            lastLoadTime = (new Date()).getTime();
                        }
                    });
        }

        // Check if an ad is available and has not expired
        private boolean isAdReady() {
            // A stale ad counts as missing, so showFullScreen will load a new one instead of
            // showing it.
            return interstitialAd != null && isFresh(4);
        }

        // Method to check if an ad that hasn't expired
        private boolean isFresh(long numHours) {
            Date now = new Date();
            Long timePassed = now.getTime() - lastLoadTime;
            Long numMilliSecondsPerHour = 3600000L;
            Long numMillisecondsPassed = numHours * numMilliSecondsPerHour;
            // With numHours 4 the limit is 4 × 3,600,000 = 14,400,000 ms; an ad loaded 3 hours ago
            // (10,800,000 ms) passes and one loaded 5 hours ago fails.
            return timePassed < numMillisecondsPassed;
        }
    }
}
