/*
 * Drives the settings screen under Robolectric: each test builds the TumultObscur activity, idles
 * the main looper so its fragment is attached, takes SettingsFragment from the content container
 * and then acts on preferences by key. Results are read from three places: the app's own
 * "BiblePreferences" store, the default shared preferences the widgets write, and the shadowed
 * system services (alarms, services, started activities, dialogs, toasts, speech engine). The
 * helpers keep the last opened activity in a field, so open() or fragmentOf() must run before
 * nextScreen() or refuse() read intents from its shadow.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import bible.ligne.audio.francais.courant.DivisCommett;
import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.StartApp;
import bible.ligne.audio.francais.courant.javelottattei.TrenteIdoles;
import bible.ligne.audio.francais.courant.javelottattei.TumultObscur;
import bible.ligne.audio.francais.courant.letonnelesquel.ArpacscNobserv;
import bible.ligne.audio.francais.courant.letonnelesquel.FavorabPharao;
import bible.ligne.audio.francais.courant.letonnelesquel.MechantDispers;
import bible.ligne.audio.francais.courant.letonnelesquel.RemplJathni;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Component of a device maker's autostart screen; the permission test registers it with the
     * package manager so the autostart switch shows and its click resolves to this class name.
     */
    private static final ComponentName MIUI_AUTOSTART = new ComponentName("com.miui.securitycenter",
            "com.miui.permcenter.autostart.AutoStartManagementActivity");

    private Application app;
    /**
     * The app's own preference file, holding integer flags such as modType, toolbar_mode, state,
     * find and chinesePermission that decide what the screen shows.
     */
    private SharedPreferences appPrefs;
    /**
     * Default preferences, where the preference widgets save their values such as verTime,
     * pref_perm_location and pref_audio_voices.
     */
    private SharedPreferences defaults;
    /**
     * Last activity passed to fragmentOf; nextScreen and refuse read started intents from its
     * shadow, so it must be set before they run.
     */
    private TumultObscur screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        appPrefs = app.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
        defaults = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Before
    public void freshProcess() throws Exception {
        StartApp.freshProcess();
    }

    /**
     * Records the activity as the current screen, then idles the main looper so pending fragment
     * transactions commit before the lookup; the fragment is expected in android.R.id.content, and
     * the cast fails if something else sits there.
     */
    private SettingsFragment fragmentOf(TumultObscur activity) {
        screen = activity;
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * setup() takes a new TumultObscur through create, start and resume, so each call gives a
     * fresh fragment that reads the stored values again, which is how the tests check that a
     * setting persists.
     */
    private SettingsFragment open() {
        return fragmentOf(Robolectric.buildActivity(TumultObscur.class).setup().get());
    }

    /**
     * Generic lookup so callers get a SwitchPreference or ListPreference without casts; a wrong
     * type fails with ClassCastException where the result is assigned.
     */
    private static <T extends Preference> T pref(SettingsFragment f, String key) {
        return f.findPreference(key);
    }

    /**
     * Clicks and then drains the main looper, so dialogs, alarms and intents posted by the click
     * listener exist before the next assertion.
     */
    private static void click(Preference p) {
        p.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the scheduled alarm whose PendingIntent request code equals id: the verse time
     * settings affect code 1 and the reminder code 3. Alarms with no PendingIntent are skipped,
     * and null means nothing is scheduled under that code.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(int id) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (a.operation != null && shadowOf(a.operation).getRequestCode() == id) return a;
        return null;
    }

    /**
     * Packs the trigger time as hour * 100 + minute in the default time zone, so 07:05 gives 705
     * and 12:15 gives 1215, one integer to compare with the picked time.
     */
    private static int hourOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(alarm.triggerAtTime);
        return time.get(Calendar.HOUR_OF_DAY) * 100 + time.get(Calendar.MINUTE);
    }

    /**
     * Gives the class name of the next activity started from the current screen, or the intent's
     * action when it has no explicit component, or null when nothing was started; each call takes
     * one intent off the shadow's queue.
     */
    private String nextScreen() {
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? next.getAction() : next.getComponent().getClassName();
    }

    @Test
    public void homeMenuOpensSettingsWithItsVisibilityRules() throws Exception {
        // Starts from the home screen and follows its settings menu item, so the fragment is built
        // from the very intent home sends.
        Activity home = StartApp.launch();
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(TumultObscur.class.getName(), next.getComponent().getClassName());
        SettingsFragment f = fragmentOf(Robolectric.buildActivity(TumultObscur.class, next).setup().get());
        // Defaults: no caller ("state" 0), no location ("find" 0), no maker's autostart screen
        for (String key : new String[]{"pref_caller", "pref_perm_overlay", "pref_perm_location", "pref_perm_state",
                "pref_perm_autostart", "pref_permissions"})
            assertFalse(key, pref(f, key).isVisible());
        // With the stored flags at their defaults only the toolbar switch of this group shows, and
        // night mode starts off.
        assertTrue(pref(f, "pref_toolbar").isVisible());
        assertFalse(((SwitchPreference) pref(f, "pref_night_mode")).isChecked());
    }

    @Test
    public void nightModeSwitchFlipsSavesAndAppliesModType() {
        // The first click turns night on: modType becomes 2 and AppCompat's default mode becomes
        // MODE_NIGHT_YES.
        click(pref(open(), "pref_night_mode"));
        assertEquals(2, appPrefs.getInt("modType", 1));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // A fresh screen shows the switch checked again from the stored value; clicking it writes
        // modType 1 and day mode.
        SwitchPreference night = pref(open(), "pref_night_mode");
        assertTrue(night.isChecked());
        click(night);
        assertEquals(1, appPrefs.getInt("modType", 2));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void verseTimeFrequencyAndReminderScheduleTheirAlarms() {
        SettingsFragment f = open();
        click(pref(f, "btnDateFilter"));
        // At the Robolectric SDK level the click opens a TimePickerDialog; updateTime and the
        // positive button act as a user picking 07:05.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The time is stored as hour:minute without zero padding, so 07:05 becomes "7:5", and
        // alarm 1 repeats daily with its trigger at 705.
        assertEquals("7:5", defaults.getString("verTime", null));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(1).interval);
        assertEquals(705, hourOf(alarm(1)));

        // API 21-23 get the older dialog of three spinners instead
        setInSpinners(f, 9, 30, 1);
        // Hour position 9 with AM/PM position 1 gives 21:30, so position 1 is PM and adds twelve
        // hours.
        assertEquals("21:30", defaults.getString("verTime", null));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(1).interval);
        // 12 PM is noon, and the half-daily frequency is scheduled from this dialog too
        ListPreference frequency = pref(f, "pref_daily_verses");
        // Value -1 is set before the dialog opens, so the time confirmed next is scheduled with
        // the half-day interval.
        frequency.setValue("-1");
        // Hour 12 with PM stays 12 instead of 24, unlike 9 which became 21.
        setInSpinners(f, 12, 15, 1);
        assertEquals("12:15", defaults.getString("verTime", null));
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm(1).interval);
        assertEquals(1215, hourOf(alarm(1)));

        // Changing the frequency reschedules at once: value 1 gives a weekly interval, value 2
        // hides the time button and leaves no alarm with code 1.
        frequency.setValue("1");
        assertEquals(7 * AlarmManager.INTERVAL_DAY, alarm(1).interval);
        frequency.setValue("2");
        assertFalse(pref(f, "btnDateFilter").isVisible());
        assertNull(alarm(1));
        // "never" is remembered: the time button stays hidden when settings open again
        assertFalse(pref(open(), "btnDateFilter").isVisible());

        SwitchPreference remember = pref(f, "pref_remember");
        // Unchecking cancels alarm 3; checking schedules it daily with its trigger at 2000.
        remember.setChecked(false);
        assertNull(alarm(3));
        remember.setChecked(true);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm(3).interval);
        assertEquals(2000, hourOf(alarm(3)));
    }

    /**
     * Opens the time dialog as an API 23 device would, so the fragment builds its three-spinner
     * layout, then selects hour, minute and AM/PM positions and presses the confirm view. Only the
     * click runs at level 23, since the dialog is built during it; the finally block sets SDK_INT
     * to 35 even if the click throws, so later steps don't run at the lowered level.
     */
    private void setInSpinners(SettingsFragment f, int hour, int minute, int amPm) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            click(pref(f, "btnDateFilter"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // The dialog built during the click stays the latest one after SDK_INT changes.
        Dialog spinners = ShadowDialog.getLatestDialog();
        ((Spinner) spinners.findViewById(R.id.dgedeonBalaam)).setSelection(hour);
        ((Spinner) spinners.findViewById(R.id.flevanIniques)).setSelection(minute);
        ((Spinner) spinners.findViewById(R.id.rveulentFussent)).setSelection(amPm);
        spinners.findViewById(R.id.cenvoyerRouler).performClick();
    }

    @Test
    public void toolbarSwitchStopsOrStartsTheToolbarService() {
        SwitchPreference toolbar = pref(open(), "pref_toolbar");
        // The toolbar switch starts checked with the default flags.
        assertTrue(toolbar.isChecked());
        // Unchecking stops the TrenteIdoles service and stores toolbar_mode 2.
        click(toolbar);
        assertEquals(TrenteIdoles.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(2, appPrefs.getInt("toolbar_mode", 0));
        while (shadowOf(app).getNextStartedService() != null) ;
        click(toolbar);
        assertEquals(TrenteIdoles.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, appPrefs.getInt("toolbar_mode", 0));
    }

    @Test
    public void readAloudListsComeFromTheSpeechEngineAndTheVoiceIsSaved() {
        // The shadow engine reports French and US English as available and offers one voice for
        // each; only the French voice requires a network connection.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addVoice(new Voice("fr-fr-x-frd-network", Locale.FRANCE, Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, true, new HashSet<>()));
        ShadowTextToSpeech.addVoice(new Voice("en-us-x-sfg-local", Locale.US, Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, new HashSet<>()));
        // The engine that a pause shuts down is started again on resume
        ActivityController<TumultObscur> controller = Robolectric.buildActivity(TumultObscur.class).setup();
        SettingsFragment f = fragmentOf(controller.get());
        // The check is made on the latest engine instance, the one created on resume.
        controller.pause().resume();
        assertFalse(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        // Calling the captured init listener with SUCCESS is what lets the fragment fill the
        // language and voice lists below.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        ListPreference language = pref(f, "pref_audio_lang");
        assertTrue(language.isEnabled());
        // Language entry values are locale strings in language_COUNTRY form, e.g. Locale.FRANCE as
        // fr_FR.
        assertTrue(Arrays.asList(language.getEntryValues()).containsAll(Arrays.asList("fr_FR", "en_US")));
        ListPreference voices = pref(f, "pref_audio_voices");
        // Only voices of the selected language are listed, and each entry shows the locale then a
        // short voice name, e.g. fr-fr-x-frd-network shown as "fr_FR (Frd network)".
        assertEquals(Arrays.asList("fr_FR (Frd network)"), Arrays.asList(voices.getEntries()));

        // Changing the language refills the voice list with that language's voices only.
        language.setValue("en_US");
        assertEquals(Arrays.asList("en_US (Sfg local)"), Arrays.asList(voices.getEntries()));
        voices.setValue(voices.getEntryValues()[0].toString());
        // The saved voice value begins with the voice name and then the locale, separated by
        // semicolons; the rest of the string is not checked.
        assertTrue(defaults.getString("pref_audio_voices", "").startsWith("en-us-x-sfg-local;en_US;"));
    }

    /** Answers the system's permission screen that the app opened: refused. */
    private void refuse(String permission) {
        ShadowActivity shadow = shadowOf(screen);
        // Runtime permission requests go through the framework's request activity, which the
        // shadow records as an activity started for result; the names extra must hold exactly the
        // one permission.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList(permission),
                Arrays.asList(request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")));
        // Replies with the extras the system sends, marking the permission denied, so the
        // fragment's result callback runs.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
    }

    @Test
    public void permissionSwitchesShowByTheStoredFlagsAskAndTurnBackOffWhenRefused() {
        // Flags state 1 and find 1 make the caller and location switches show, toolbar 0 hides the
        // toolbar switch, and modType 2 leaves night mode checked.
        appPrefs.edit().putInt("state", 1).putInt("find", 1).putInt("toolbar", 0).putInt("modType", 2).apply();
        // Registering the maker's autostart activity is what makes the autostart switch show.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(MIUI_AUTOSTART);
        SettingsFragment f = open();
        for (String key : new String[]{"pref_caller", "pref_perm_overlay", "pref_perm_location", "pref_perm_autostart",
                "pref_permissions"})
            assertTrue(key, pref(f, key).isVisible());
        assertFalse(pref(f, "pref_perm_state").isVisible());
        assertFalse(pref(f, "pref_toolbar").isVisible());
        assertTrue(((SwitchPreference) pref(f, "pref_night_mode")).isChecked());
        ShadowActivity shadow = shadowOf(screen);

        SwitchPreference location = pref(f, "pref_perm_location");
        // Unchecking first when already on makes the next click an off-to-on change, which is what
        // sends the request.
        if (location.isChecked()) click(location);
        click(location);
        // A denied location answer unchecks the switch, stores false in the default preferences
        // and shows the ychanteSauveu toast.
        refuse(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertFalse(location.isChecked());
        assertFalse(defaults.getBoolean("pref_perm_location", true));
        assertEquals(app.getString(R.string.ychanteSauveu), ShadowToast.getTextOfLatestToast());

        // The caller switch shows or hides its two permission switches
        SwitchPreference caller = pref(f, "pref_caller");
        // Same off-first pattern, so the assertions below see the caller switch off and then on.
        if (caller.isChecked()) click(caller);
        assertFalse(pref(f, "pref_perm_state").isVisible());
        assertFalse(pref(f, "pref_perm_overlay").isVisible());
        click(caller);
        assertTrue(pref(f, "pref_perm_state").isVisible());
        assertTrue(pref(f, "pref_perm_overlay").isVisible());

        SwitchPreference state = pref(f, "pref_perm_state");
        if (state.isChecked()) click(state);
        click(state);
        refuse(Manifest.permission.READ_PHONE_STATE);
        assertFalse(state.isChecked());

        SwitchPreference overlay = pref(f, "pref_perm_overlay");
        if (overlay.isChecked()) click(overlay);
        click(overlay);
        // The overlay switch opens the system settings screen for drawing over other apps instead
        // of a runtime request, and a cancelled result leaves it off and stored as false.
        ShadowActivity.IntentForResult system = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, system.intent.getAction());
        shadow.receiveResult(system.intent, Activity.RESULT_CANCELED, null);
        assertFalse(overlay.isChecked());
        assertFalse(defaults.getBoolean("pref_perm_overlay", true));

        // The autostart switch opens the registered maker screen and sets chinesePermission to 1
        // in the app's store.
        click(pref(f, "pref_perm_autostart"));
        assertEquals(MIUI_AUTOSTART.getClassName(), nextScreen());
        assertEquals(1, appPrefs.getInt("chinesePermission", 0));
    }

    @Test
    public void buttonsAndMenuItemsOpenTheirScreens() {
        SettingsFragment f = open();
        // The text size preference opens a dialog rather than another screen.
        click(pref(f, "pref_text_size"));
        Dialog textSize = ShadowDialog.getLatestDialog();
        assertTrue(textSize.isShowing());

        ShadowActivity shadow = shadowOf(screen);
        // Menu items and their expected target activities are paired by index.
        int[] items = {R.id.menu_fav, R.id.menu_notes, R.id.menu_high, R.id.menu_home};
        Class<?>[] targets = {ArpacscNobserv.class, RemplJathni.class, MechantDispers.class, DivisCommett.class};
        for (int i = 0; i < items.length; i++) {
            shadow.clickMenuItem(items[i]);
            assertEquals(targets[i].getName(), nextScreen());
        }
        shadow.clickMenuItem(R.id.menu_feedback);
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Feedback goes through a chooser; the wrapped mail intent's subject is the pdormaSavance
        // string, a colon and the package name.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(app.getString(R.string.pdormaSavance) + ": " + app.getPackageName(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        shadow.clickMenuItem(R.id.menu_ads);
        assertEquals(FavorabPharao.class.getName(), nextScreen());
        // The action bar's up arrow finishes the settings screen.
        shadow.clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
