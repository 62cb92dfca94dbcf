package bible.ligne.audio.francais.courant;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import helpers.Analytics;
import helpers.AppUtils;
import helpers.BibleData;

/**
 * Base for app screens. It loads preferences and the Bible database in onCreate, and marks the app
 * as running on start and resume.
 */
public class BaseActivity extends AppCompatActivity {

    private static BaseActivity instance = null;
    public final AppUtils preferenceStore = AppUtils.instance;
    public final Analytics analytics = Analytics.instance;
    public SharedPreferences prefs;
    public BibleData database;
    public Context baseContext;
    public boolean legacyMode;

    public static synchronized BaseActivity getInstance() {
        if (instance == null) {
            instance = new BaseActivity();
        }
        return instance;
    }

    // To avoid null exception pass appContext to getPrefs
    public SharedPreferences getPrefs(Context c) {
        return preferenceStore.getPreferences(c.getApplicationContext());
    }

    /**
     * prefs is fetched only once per instance. The "xlevitLoiseau" flag is copied into
     * PassaitSenvo.legacyMode for code outside activities.
     */
    public BibleData initDatabase(Context c) {
        // Apply pref if we haven't already
        if (prefs == null) {
            prefs = getPrefs(c);
        }

        // Read the legacy mode flag
        legacyMode = prefs.getBoolean("xlevitLoiseau", false);
        PassaitSenvo.legacyMode = legacyMode;
        try {
            // If getInstance throws, database keeps its previous value, which is null on the first
            // call.
            database = BibleData.getInstance(c.getApplicationContext());
        } catch (Exception e) {
            // Ignore
        }

        // Prepare the database; in legacy mode open it right away. Both skip a database that failed to load.
        if (!legacyMode && database != null) {
            database.prepare();
        } else if ((database != null) && (!database.isOpen())) {
            database.open();
        }

        return database;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDatabase(this);
        prefs = getPrefs(this);
        baseContext = this;
    }

    // Requests a window feature (1 = no title bar) before the screen sets its content
    public void applyTheme(int feature) {
        supportRequestWindowFeature(feature);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        preferenceStore.setAppRunning(getApplicationContext(), true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any activity pause turns splash off for the rest of the process. This limits the
        // foreground ad to the period before the first pause.
        PassaitSenvo.splashEnabled = false;
    }


    @Override
    protected void onStart() {
        super.onStart();
        preferenceStore.setAppRunning(getApplicationContext(), true);
    }


    @Override
    protected void onStop() {
        super.onStop();
    }
}
