/*
 * Tests the remove-ads purchase screen through the billing library's test hooks. Each test starts
 * from a fresh process and saves PassaitSenvo's two static flags, restoring them afterwards,
 * because a purchase rewrites them and later tests share the same statics. One test reaches the
 * screen from the settings subscribe preference and checks when the buy button is enabled, that a
 * buy with no payment leaves isPurchased false, and where the manage link goes. The other test
 * delivers a purchase and checks what gets stored and the restart dialog.
 */
package bible.ligne.audio.francais.courant.letonnelesquel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import com.anjlab.android.iab.v3.BillingProcessor;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.settings.SettingsFragment;
import bible.ligne.audio.francais.courant.PassaitSenvo;
import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.StartApp;
import bible.ligne.audio.francais.courant.javelottattei.TumultObscur;

@RunWith(RobolectricTestRunner.class)
public class FavorabPharaoTest {
    private Application app;
    private SharedPreferences appPrefs;
    /**
     * The values the static flags had before the test, put back in tearDown.
     */
    private boolean premiumUser;
    private boolean rateDialogShown;

    @Before
    public void setUp() throws Exception {
        StartApp.freshProcess();
        app = RuntimeEnvironment.getApplication();
        appPrefs = app.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        premiumUser = PassaitSenvo.premiumUser;
        rateDialogShown = PassaitSenvo.rateDialogShown;
    }

    @After
    public void tearDown() {
        PassaitSenvo.premiumUser = premiumUser;
        PassaitSenvo.rateDialogShown = rateDialogShown;
    }

    /**
     * Builds the screen without an intent and idles the main looper, so that work posted during
     * setup has run before the test looks at the views.
     */
    private FavorabPharao open() {
        FavorabPharao screen = Robolectric.buildActivity(FavorabPharao.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @Test
    public void settingsSubscribeOpensRemoveAdsWhereBuyingEndsUnpaid() {
        // canbuy set to 1 is the shop flag that allows the buy button to be enabled.
        appPrefs.edit().putInt("canbuy", 1).apply();
        TumultObscur settings = Robolectric.buildActivity(TumultObscur.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen hosts its fragment in android.R.id.content, so the fragment is found
        // there by id.
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        fragment.findPreference("pref_subscribe").performClick();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(FavorabPharao.class.getName(), next.getComponent().getClassName());
        FavorabPharao screen = Robolectric.buildActivity(FavorabPharao.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.findViewById(R.id.buy).isEnabled());
        screen.findViewById(R.id.buy).performClick();
        // With no payment made, the buy click only shows a toast of wlabordePareil, and
        // isPurchased stays false.
        assertEquals(app.getString(R.string.wlabordePareil), ShadowToast.getTextOfLatestToast());
        assertFalse(appPrefs.getBoolean("isPurchased", false));

        screen.findViewById(R.id.zdactionMettra).performClick();
        Intent manage = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manage.getAction());
        // The manage button opens a VIEW intent on the store's subscriptions page for this product
        // id and package. Only the prefix is checked, so any parameters after it are left free.
        assertTrue(manage.getDataString().startsWith("https://play.google.com/store/account/subscriptions?sku="
                + app.getString(R.string.grecutUrcp) + "&package=" + app.getPackageName()));

        // Buy is off when the config's shop flag is off, or once bought
        appPrefs.edit().putInt("canbuy", 0).apply();
        assertFalse(open().findViewById(R.id.buy).isEnabled());
        appPrefs.edit().putInt("canbuy", 1).putBoolean("isPurchased", true).apply();
        assertFalse(open().findViewById(R.id.buy).isEnabled());
    }

    @Test
    public void aDeliveredPurchaseIsStoredEncodedAndAsksForARestart() {
        FavorabPharao screen = open();
        // The screen keeps its BillingProcessor in a private field, which is read by reflection so
        // a test purchase of the product id can be pushed through it.
        BillingProcessor billing = ReflectionHelpers.getField(screen, "billingProcessor");
        billing.deliverTestPurchase(app.getString(R.string.grecutUrcp));

        assertTrue(appPrefs.getBoolean("isPurchased", false));
        // purchaseInfo holds Base64 text. Decoded as UTF-8, it must begin with userId, the product
        // id and the test token, separated by pipes, and whatever follows is left unchecked.
        String record = new String(Base64.decode(appPrefs.getString("purchaseInfo", ""), Base64.DEFAULT),
                StandardCharsets.UTF_8);
        assertTrue(record, record.startsWith(appPrefs.getString("userId", "") + "|" + app.getString(R.string.grecutUrcp)
                + "|test-token|"));
        // ParvintDemit now keeps both ad networks off
        assertFalse(PassaitSenvo.premiumUser);
        assertFalse(PassaitSenvo.rateDialogShown);
        Dialog restart = ShadowDialog.getLatestDialog();
        assertTrue(restart.isShowing());
        assertNotNull(restart.findViewById(R.id.kquartusMontrez));
    }
}
