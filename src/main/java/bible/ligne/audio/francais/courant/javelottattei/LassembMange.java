/*
 * Screen opened from a notification: it applies the saved night-mode setting, logs the open, and
 * starts the settings activity.
 */
package bible.ligne.audio.francais.courant.javelottattei;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import bible.ligne.audio.francais.courant.BaseActivity;

import helpers.Analytics;

public class LassembMange extends BaseActivity {

    int modType;

    @Override
    protected void onCreate(Bundle inCreate) {
        super.onCreate(inCreate);

        //Set preference to dark or light theme
        modType = prefs.getInt("modType", 1);
        // Applies app-wide, falling back to mode 1 when nothing is saved.
        AppCompatDelegate.setDefaultNightMode(modType);

        // Record how settings was opened
        Analytics.instance.logEvent(this, "Settings", "Open", "From notification");

        // Open settings window
        Intent i = new Intent(this, TumultObscur.class);
        // The settings screen is not kept in the back stack once the user leaves it.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
