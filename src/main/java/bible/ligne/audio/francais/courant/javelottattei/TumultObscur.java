package bible.ligne.audio.francais.courant.javelottattei;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.SettingsFragment;
import helpers.AppUtils;

/**
 * The settings screen: hosts SettingsFragment, which handles the menu, Up, permission results and
 * activity results itself.
 */
public class TumultObscur extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the toolbar's pending "ExtraData", as the other screens that it opens do.
        AppUtils.instance.getPreferences(this).edit().putString("ExtraData", "").apply();
    }
}
