/*
 * Background intent service that handles taps on the notification toolbar built by TrenteIdoles.
 * It logs the intent's action, saves it under "ExtraData", and maps it to a screen: the access
 * screen when the access check is on and access is not granted, otherwise one activity per known
 * action. The "Daily" action also copies the saved daily verse into extras. The chosen activity is
 * started from this service context.
 */
package bible.ligne.audio.francais.courant.javelottattei;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import bible.ligne.audio.francais.courant.DivisCommett;
import bible.ligne.audio.francais.courant.letonnelesquel.ArpacscNobserv;
import bible.ligne.audio.francais.courant.letonnelesquel.LespacAucune;
import bible.ligne.audio.francais.courant.letonnelesquel.MaladesCherche;
import bible.ligne.audio.francais.courant.letonnelesquel.ManqueRoyau;
import bible.ligne.audio.francais.courant.letonnelesquel.RemplJathni;

import java.util.ArrayList;

import helpers.Analytics;
import helpers.AppUtils;

public class KeturaAinsi extends IntentService {

    private final AppUtils preferenceStore = AppUtils.instance;
    private final Analytics analytics = Analytics.instance;

    public KeturaAinsi() {
        // Names the worker thread used by IntentService.
        super("notificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Get action if provided
        String action = null;
        Context context = getApplicationContext();
        if (intent != null) {
            action = intent.getAction();
            // Only logged when an intent arrives; a null intent leaves action null.
            analytics.logEvent(context, "Toolbar", "Action", action);
        }

        // Save action received when toolbar icon was clicked
        preferenceStore.getPreferences(context).edit().putString("ExtraData", action).apply();

        // Assign class if we have action
        Intent targetIntent = null;
        // With no action nothing is launched, although "ExtraData" has already been written.
        if (action != null) {

            // Without granted access show the access screen
            if (!preferenceStore.isAccessGranted(context) && preferenceStore.isAccessCheckEnabled(context)) {
                // The access screen receives the requested action under "Action" instead of the
                // target screen opening.
                targetIntent = new Intent(context, MaladesCherche.class);
                targetIntent.putExtra("Action", action);
            } else {
                // An action that is not listed leaves targetIntent null, so no screen is started.
                switch (action) {

                    case "Bible":
                        targetIntent = new Intent(context, DivisCommett.class);
                        break;

                    case "Favorites":
                        targetIntent = new Intent(context, ArpacscNobserv.class);
                        break;

                    case "Notes":
                        targetIntent = new Intent(context, RemplJathni.class);
                        break;

                    case "Settings":
                        targetIntent = new Intent(context, TumultObscur.class);
                        break;

                    case "Daily":
                        targetIntent = new Intent(context, ManqueRoyau.class);
                        // An empty list opens the same screen without extras, the same as
                        // "Random".
                        ArrayList<String> passageComponents = preferenceStore.getSavedVerseList(context, "dailyVerse");
                        // A non-empty list must hold at least 8 entries, with numbers at indexes
                        // 0, 2, 4, 5 and 7; otherwise parsing or indexing throws. Index 6 is not
                        // read.
                        if (passageComponents.size() > 0) {
                            int chapQuant = Integer.parseInt(passageComponents.get(0));
                            String vText = passageComponents.get(1);
                            int bId = Integer.parseInt(passageComponents.get(2));
                            String bName = passageComponents.get(3);
                            int vNumber = Integer.parseInt(passageComponents.get(4));
                            int cNumber = Integer.parseInt(passageComponents.get(5));
                            int imgBg = Integer.parseInt(passageComponents.get(7));

                            targetIntent.putExtra("ChapQuant", chapQuant);
                            targetIntent.putExtra("v_text", vText);
                            targetIntent.putExtra("b_name", bName);
                            targetIntent.putExtra("v_number", vNumber);
                            targetIntent.putExtra("c_number", cNumber);
                            targetIntent.putExtra("b_id", bId);
                            targetIntent.putExtra("imgBg", imgBg);
                            // Marks that the screen was opened for the daily verse.
                            targetIntent.putExtra("bxruqmBenja", "Daily");
                        }
                        break;

                    case "Random":
                        targetIntent = new Intent(context, ManqueRoyau.class);
                        break;

                    case "Remember":
                        targetIntent = new Intent(context, LespacAucune.class);
                        break;
                }
            }

            // Show screen requested from toolbar icon
            if (targetIntent != null) {
                // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP brings
                // an existing instance forward and clears the activities above it.
                targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(targetIntent);
            }
        }
    }
}
