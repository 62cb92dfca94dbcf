package helpers;

import android.app.Activity;
import android.content.Context;

import bible.ligne.audio.francais.courant.PassaitSenvo;

/**
 * The splash's background loading: prepares the Bible database off the main thread, then reports
 * PassaitSenvo.loadingFinished.
 */
public class ConfigFetchTask {

    private final Context context;

    public ConfigFetchTask(Activity activity) {
        context = activity.getApplicationContext();
    }

    public void execute() {
        new Thread(() -> {
            try {
                BibleData.getInstance(context).prepare();
            } finally {
                PassaitSenvo.loadingFinished = true;
            }
        }).start();
    }
}
