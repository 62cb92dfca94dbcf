package helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Event and screen tracking. There is no analytics backend here: everything goes to the log.
 */
public class Analytics {

    public static final Analytics instance = new Analytics();
    private static final String TAG = "Analytics";

    // Called once consent is given, before the first events of the session
    public void init(Context context) {
        Log.d(TAG, "init");
    }

    public void startSession(Context context) {
        Log.d(TAG, "session start");
    }

    public void logEvent(Context context, String category, String action, String label) {
        Log.d(TAG, category + " / " + action + " / " + label);
    }

    public void trackScreen(Activity activity, String screen) {
        Log.d(TAG, "screen " + screen);
    }
}
