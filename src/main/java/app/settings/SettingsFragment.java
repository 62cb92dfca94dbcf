/*
 * Builds the settings screen from a preference resource and keeps its switches and lists in step
 * with stored flags, runtime permissions, verse alarms, night mode and a text-to-speech engine.
 * onCreatePreferences looks up the preferences, hides those ruled out by stored flags or the SDK
 * level, wires click handlers and starts a TextToSpeech engine whose onInit callback fills the
 * language and voice lists. While the fragment is resumed, it listens to the default
 * SharedPreferences, and onSharedPreferenceChanged reacts per key: it requests permissions,
 * schedules alarms through AppUtils, starts or stops a service and switches night mode. The engine
 * is shut down in onPause and rebuilt in onResume. Flags such as modType and toolbar_mode live in
 * a second store returned by settings.getPreferences.
 */
package app.settings;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuCompat;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import bible.ligne.audio.francais.courant.PassaitSenvo;
import bible.ligne.audio.francais.courant.DivisCommett;
import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.letonnelesquel.ArpacscNobserv;
import bible.ligne.audio.francais.courant.letonnelesquel.MechantDispers;
import bible.ligne.audio.francais.courant.letonnelesquel.RemplJathni;
import bible.ligne.audio.francais.courant.letonnelesquel.FavorabPharao;
import bible.ligne.audio.francais.courant.javelottattei.TrenteIdoles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

import dialog.TextSizeHelper;
import helpers.Analytics;
import helpers.AppUtils;
import pub.devrel.easypermissions.EasyPermissions;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener, TimePickerDialog.OnTimeSetListener, TextToSpeech.OnInitListener, EasyPermissions.PermissionCallbacks {

    private final AppUtils settings = AppUtils.instance;
    private final Analytics analytics = Analytics.instance;
    /**
     * Speech engine read by loadLanguages and loadVoices; onPause shuts it down and sets it to
     * null, and onResume creates a new one.
     */
    private TextToSpeech tts;
    private SwitchPreference locationPref;
    private SwitchPreference statePref;
    private SwitchPreference overlayPref;
    private androidx.preference.Preference dateFilterPref;
    private SwitchPreference rememberPref;
    private ListPreference dailyVersesPref;
    private ListPreference audioLangPref;
    private ListPreference audioVoicesPref;
    /**
     * Default SharedPreferences, assigned in onCreatePreferences; the change listener is
     * registered on it in onResume and removed in onPause. It is a different store from the one
     * settings.getPreferences returns.
     */
    private SharedPreferences prefs;
    /**
     * Only one of these two pickers is built, depending on API level, and both are kept so
     * onDestroy can dismiss whichever was shown.
     */
    private TimePickerDialog timePicker;
    private Dialog timeDialog;
    private Context context;
    private Activity activity;
    /**
     * Becomes true in onCreatePreferences when at least one of settings.autostartIntents resolves
     * to an activity, and decides whether the autostart switch is shown.
     */
    private boolean autostartAvailable = false;
    /**
     * Verse time in "hour:minute" form as read from the "verTime" key, split at ':' before use.
     */
    private String verseTime;
    private boolean textSizeChanged;
    /**
     * Night mode state kept in the settings store: 2 means night mode is on and 1 means off, as
     * toggled in onSharedPreferenceChanged; it defaults to 1.
     */
    private int modType;

    /**
     * Accepts null so the lifecycle callbacks can call it in any order. It does not clear the
     * field; onPause does that itself.
     */
    private void shutdownSpeech(TextToSpeech ttsInstance) {
        if (ttsInstance != null) {
            ttsInstance.stop();
            ttsInstance.shutdown();
        }
    }

    /**
     * Reads the stored verse time and opens a picker preset to it; a missing value or "0:00" falls
     * back to the default verse time. The value must hold a number on each side of ':' for the
     * split and parseInt below to succeed; "7:30" gives hour 7 and minute 30.
     */
    private void showTimePicker() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        verseTime = prefs.getString("verTime", settings.getDefaultVerseTime());
        if (verseTime.equals("0:00"))
            verseTime = settings.getDefaultVerseTime();
        String[] units = verseTime.split(":");
        int minute = Integer.parseInt(units[1]);
        int hour = Integer.parseInt(units[0]);

        // Spinner-based picker on API 21-23, platform dialog elsewhere
        if (isApi21Or22() || Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            // Turns the 24-hour value into the 12-hour form the spinners use: hour 14 becomes 2
            // with PM, while hours up to 12 keep their number and get AM.
            String amPm;
            if (hour > 12) {
                hour = hour - 12;
                amPm = "PM";
            } else {
                amPm = "AM";
            }
            // Zero padding is needed because getPosition looks up the exact string: "07" is an
            // entry in the hour list, "7" is not.
            String sHour = hour < 10 ? "0" + hour : String.valueOf(hour);
            String sMinute = minute < 10 ? "0" + minute : String.valueOf(minute);

            // Thirteen hour entries, "00" to "12", so both 0 and 12 can be selected.
            List<String> hours = new ArrayList<>();
            for (int i = 0; i <= 12; i++) {
                String value = Integer.toString(i);
                if (i < 10)
                    value = "0" + value;
                hours.add(value);
            }
            ArrayAdapter<String> hourAdapter = new ArrayAdapter<>(context, R.layout.rosee_tabaiss, hours);

            // Sixty minute entries, "00" to "59".
            List<String> minutes = new ArrayList<>();
            for (int i = 0; i <= 59; i++) {
                String value = Integer.toString(i);
                if (i < 10)
                    value = "0" + value;
                minutes.add(value);
            }
            ArrayAdapter<String> minuteAdapter = new ArrayAdapter<>(context, R.layout.rosee_tabaiss, minutes);

            List<String> times = new ArrayList<>();
            times.add("AM");
            times.add("PM");
            ArrayAdapter<String> timeAdapter = new ArrayAdapter<>(context, R.layout.rosee_tabaiss, times);

            // Cancelable, so the back key closes the dialog without scheduling anything.
            timeDialog = new Dialog(context, R.style.pdautresVienn);
            timeDialog.setCancelable(true);

            LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.jugem_campagn, null);
            final Spinner hourSpinner = layout.findViewById(R.id.dgedeonBalaam);
            hourSpinner.setAdapter(hourAdapter);
            final Spinner minuteSpinner = layout.findViewById(R.id.flevanIniques);
            minuteSpinner.setAdapter(minuteAdapter);
            final Spinner amPmSpinner = layout.findViewById(R.id.rveulentFussent);
            amPmSpinner.setAdapter(timeAdapter);
            // Preselects the stored time using the padded strings built above.
            hourSpinner.setSelection(hourAdapter.getPosition(sHour));
            minuteSpinner.setSelection(minuteAdapter.getPosition(sMinute));
            amPmSpinner.setSelection(timeAdapter.getPosition(amPm));

            Button cancel = layout.findViewById(R.id.opreserLespr);
            cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    timeDialog.dismiss();
                }
            });
            Button set = layout.findViewById(R.id.cenvoyerRouler);
            set.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // PM adds 12 back to an hour below 12. The minute keeps its two-digit text, so
                    // the result looks like "14:05".
                    int hr = Integer.parseInt(hourSpinner.getSelectedItem().toString());
                    String pm = amPmSpinner.getSelectedItem().toString();
                    if (pm.equals("PM") && hr < 12)
                        hr += 12;
                    // Each repeating frequency is scheduled at the chosen time, as in onTimeSet;
                    // with "never" the dialog just closes.
                    String freq = dailyVersesPref != null && dailyVersesPref.getValue() != null
                            ? frequencyName(dailyVersesPref.getValue()) : "";
                    if (!freq.isEmpty() && !freq.equals("never"))
                        settings.scheduleAlarm(hr + ":" + minuteSpinner.getSelectedItem().toString(), context, freq, "servisrefus.InterieEnglout", 1, "verTime", true);
                    if (timeDialog != null)
                        timeDialog.dismiss();
                }
            });

            timeDialog.setContentView(layout);
            // getWindow can return null, so the full-width layout is applied only when a window
            // exists.
            if (timeDialog.getWindow() != null) {
                timeDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // activity is set in onAttach; the dialog is shown only when it is present and not
            // finishing.
            if (activity != null && !activity.isFinishing())
                timeDialog.show();
        } else {
            // Theme 0 selects the default dialog theme, this receives the result in onTimeSet, and
            // true requests the 24-hour view.
            timePicker = new TimePickerDialog(getActivity(), 0, this, hour, minute, true);
            if (activity != null && !activity.isFinishing())
                timePicker.show();
        }
    }

    /**
     * Frequency name of a daily-verses list code, or "" for an unknown code.
     */
    private static String frequencyName(String code) {
        // Codes are compared as exact strings, so "0.5" gives "2days" while "0.50" or "1.0" fall
        // through to "".
        switch (code) {
            case "-1":
                return "half";
            case "0":
                return "day";
            case "0.5":
                return "2days";
            case "1":
                return "week";
            case "1.5":
                return "2weeks";
            case "2":
                return "never";
        }
        return "";
    }

    /**
     * Both bounds are inclusive.
     */
    private static boolean isSdkInRange(int min, int max) {
        int sdkVersion = Build.VERSION.SDK_INT;
        return sdkVersion >= min && sdkVersion <= max;
    }

    /**
     * True on API 21 and 22 only; showTimePicker adds API 23 separately.
     */
    private static boolean isApi21Or22() {
        return isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Lists every JVM locale the engine reports as available, with locale.toString() as the stored
     * value and the capitalised display name as the label, sorted by label. The entries are
     * replaced only when at least one locale qualifies. When no language is stored yet, the
     * default from resources is set.
     */
    private void loadLanguages() {
        int size;
        List<SpeechEntry> langList = new ArrayList<>();
        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                // Locales the engine can speak (language, country or variant level) are listed.
                // A MissingResourceException skips just the locale
                // that raised it.
                if (tts != null)
                    if (tts.isLanguageAvailable(locale) >= TextToSpeech.LANG_AVAILABLE) {
                        String name = locale.getDisplayName();
                        // Upper-cases only the first character, so a display name such as
                        // "français (France)" becomes "Français (France)".
                        name = name.substring(0, 1).toUpperCase() + name.substring(1);
                        // The value has the form "fr_FR"; loadVoices later keeps the part before
                        // '_'.
                        langList.add(new SpeechEntry(String.valueOf(locale), name));
                    }
            } catch (MissingResourceException ignored) {
            }
        }
        // Sorted with labelComparator, which ignores case.
        Collections.sort(langList, SpeechEntry.labelComparator);

        size = langList.size();
        CharSequence[] langLabels = new CharSequence[size];
        CharSequence[] langIds = new CharSequence[langList.size()];
        for (int i = 0; i < size; i++) {
            langLabels[i] = langList.get(i).getLabel();
            langIds[i] = langList.get(i).value;
        }
        // With an empty list, the entries and enabled state defined in the preference resource
        // stay as they are.
        if (size > 0) {
            audioLangPref.setEntries(langLabels);
            audioLangPref.setEntryValues(langIds);
            audioLangPref.setEnabled(true);
        }
        // ListPreference.setValue also stores the value, so if the change listener is registered
        // at that moment, onSharedPreferenceChanged runs and loadVoices reloads the voices for it.
        String value = prefs.getString("pref_audio_lang", null);
        if (value == null)
            audioLangPref.setValue(getString(R.string.omeprisMojeb));
    }


    /**
     * On API 21 and later, collects the engine voices whose locale starts with the stored language
     * code and shows them with rewritten labels. The stored value joins name, locale, quality,
     * latency, network flag and features with ';', and the label is the voice name. A null voice
     * set opens the engine's install-data screen. Any exception ends the collecting, and the
     * entries gathered so far are still used.
     */
    private void loadVoices() {
        if (tts != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int size;
            List<SpeechEntry> entries = new ArrayList<>();
            try {
                Set<Voice> voices = tts.getVoices();
                if (voices != null)
                    for (Voice curVoice : voices) {
                        // Read inside the loop, so every voice is matched against the same stored
                        // language.
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                        String language = prefs.getString("pref_audio_lang", getString(R.string.omeprisMojeb));
                        // "fr_FR" is cut to "fr", so voices for any "fr" locale, such as "fr_CA",
                        // match.
                        if (language.contains("_"))
                            language = language.split("_")[0];
                        String yourLanguage = language;
                        if (curVoice.getLocale().toString().startsWith(yourLanguage)) {
                            String name = curVoice.getName() +
                                    ";" + curVoice.getLocale() + ";" +
                                    curVoice.getQuality() + ";" +
                                    curVoice.getLatency() + ";" +
                                    curVoice.isNetworkConnectionRequired() + ";" +
                                    curVoice.getFeatures();
                            SpeechEntry entry = new SpeechEntry(name, curVoice.getName());
                            entries.add(entry);
                        }
                    }
                else {
                    Intent installIntent = new Intent();
                    installIntent.setAction(
                            TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                }
            } catch (Exception exc) {
            }
            Collections.sort(entries, SpeechEntry.labelComparator);
            size = entries.size();
            CharSequence[] textLabels = new CharSequence[size];
            CharSequence[] values = new CharSequence[entries.size()];
            // Rewrites each label in three passes, each working on the result of the one before.
            // With "#", "fr-FR#female_1-local" becomes "fr_FR (" plus formatVoiceName("female 1
            // local") plus ")". With "-x-", "fr-fr-x-abc-network" becomes "fr_FR (" plus
            // formatVoiceName("abc network") plus ")". The final pass rewrites a label that still
            // has dashes only when it splits into two or three parts.
            for (int i = 0; i < size; i++) {
                String str = entries.get(i).getLabel();
                if (str.contains("#")) {
                    String[] splits = str.split("#");
                    String lang = splits[1].replace("_", " ");
                    lang = lang.replace("-", " ");
                    splits = splits[0].split("-");
                    str = splits[0] + "_" + splits[1].toUpperCase() + " (" + settings.formatVoiceName(lang) + ")";
                }
                if (str.contains("-x-")) {
                    String[] splits = str.split("-x-");
                    String lang = splits[1].replace("-", " ");
                    splits = splits[0].split("-");
                    str = splits[0] + "_" + splits[1].toUpperCase() + " (" + settings.formatVoiceName(lang) + ")";
                }
                if (str.contains("-")) {
                    String[] splits = str.split("-");
                    // "fr-standard" becomes "fr (" plus formatVoiceName("standard") plus ")";
                    // "fr-fr-standard" becomes "fr_fr (" plus formatVoiceName("standard") plus
                    // ")", and other part counts leave the label unchanged.
                    if (splits.length == 2)
                        str = splits[0] + " (" + settings.formatVoiceName(splits[1]) + ")";
                    else if (splits.length == 3)
                        str = splits[0] + "_" + splits[1] + " (" + settings.formatVoiceName(splits[2]) + ")";
                }
                textLabels[i] = str;
                // The stored value is the full ';'-joined voice description, not the displayed
                // label.
                values[i] = entries.get(i).value;
            }
            if (size > 0) {
                audioVoicesPref.setEntries(textLabels);
                audioVoicesPref.setEntryValues(values);
                audioVoicesPref.setEnabled(true);
            }
        } else
            audioVoicesPref.setVisible(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onAttach normally runs first and sets context; this only fills it when it is still null.
        if (context == null)
            context = getContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        inflater.inflate(R.menu.seche_attrou, menu);
        MenuItem setItem = menu.findItem(R.id.menu_settings);
        MenuItem storeItem = menu.findItem(R.id.menu_store);
        MenuItem videoItem = menu.findItem(R.id.menu_video);
        // The store and video items are shown only when settings reports their features as
        // enabled; the settings item is always hidden on this screen.
        if (!settings.isFeatureEnabled(context, "str"))
            storeItem.setVisible(false);
        if (!settings.isFeatureEnabled(context, "vid"))
            videoItem.setVisible(false);
        setItem.setVisible(false);
    }

    @Override
    public void onDestroy() {
        // Releases the engine, closes the text size helper only if it was opened, and dismisses
        // whichever time picker exists.
        shutdownSpeech(tts);
        if (textSizeChanged)
            TextSizeHelper.instance.close();
        if (timeDialog != null) {
            timeDialog.dismiss();
            timeDialog.cancel();
        }
        if (timePicker != null) {
            timePicker.dismiss();
            timePicker.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The engine is released as soon as the view goes, even though onDestroy repeats this.
        shutdownSpeech(tts);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        // The context is cleared on detach; onAttach sets it again on the next attach.
        context = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Each branch logs a "Conf menu" click under its own label before acting, and returns true
        // to consume the item.
        int id = item.getItemId();

        if (id == R.id.menu_fav) {
            analytics.logEvent(context, "Conf menu", "Click", "Favorites");
            intent = new Intent(activity, ArpacscNobserv.class);
            // activity comes from onAttach; these branches rely on it having been set.
            activity.startActivity(intent);
            return true;
        } else if (id == R.id.menu_notes) {
            analytics.logEvent(context, "Conf menu", "Click", "Notes");
            intent = new Intent(activity, RemplJathni.class);
            activity.startActivity(intent);
            return true;
        } else if (id == R.id.menu_high) {
            analytics.logEvent(context, "Conf menu", "Click", "High");
            intent = new Intent(activity, MechantDispers.class);
            activity.startActivity(intent);
            return true;
        } else if (id == R.id.menu_feedback) {
            analytics.logEvent(context, "Conf menu", "Click", "Feedback");
            // The message/rfc822 type limits the chooser to apps that send mail. Recipient and
            // subject come from string resources, and the package name is appended to the subject.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            String[] recs = new String[]{getResources().getString(R.string.qsolenniGardera)};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recs);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.pdormaSavance) + ": " + context.getPackageName());
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.ntbsfrMjdhq)));
            return true;
        } else if (id == R.id.menu_store) {
            analytics.logEvent(context, "Conf menu", "Click", "Store");
            settings.openLink(context, "str");
            return true;
        } else if (id == R.id.menu_video) {
            analytics.logEvent(context, "Conf menu", "Click", "Video");
            settings.openLink(context, "vid");
            return true;
        } else if (id == R.id.menu_ads) {
            analytics.logEvent(context, "Conf menu", "Click", "Remove ads");
            // Both resource strings must be non-empty to open the screen; otherwise the item is
            // consumed without doing anything.
            if (!context.getResources().getString(R.string.grecutUrcp).equals("") && !context.getResources().getString(R.string.rseduisLodebar).equals(""))
                intent = new Intent(activity, FavorabPharao.class);
            else
                return true;
            activity.startActivity(intent);
            return true;
        } else if (id == R.id.menu_home) {
            analytics.logEvent(context, "Conf menu", "Click", "Home");
            intent = new Intent(activity, DivisCommett.class);
            activity.startActivity(intent);
            return true;
        } else if (id == android.R.id.home) {
            // The up button acts as back, and the event is still passed to super.
            activity.onBackPressed();
            return super.onOptionsItemSelected(item);
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Removing the listener here pairs with registering it in onResume, and both calls are skipped while
     * prefs is null.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Shut down and set to null together, so onResume knows to build a new engine.
        shutdownSpeech(tts);
        tts = null;
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The engine shut down in onPause is started again; onInit then refills both lists.
        if (tts == null)
            tts = new TextToSpeech(PassaitSenvo.getAppContext(), this, "com.google.android.tts");
        // Registers on the default store, the one whose keys the preference screen writes.
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closes the text size helper once it has been opened, as onDestroy also does.
        if (textSizeChanged)
            TextSizeHelper.instance.close();
    }

    /**
     * Request codes 25 and 35 are the ones passed to buildPermissionRequest for location and phone
     * state. For these, the stored flag is set to false and the switch gets setChecked(false). The toast
     * shows for any code.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        //Permission denied
        switch (requestCode) {
            case 25:
                analytics.logEvent(context, "Permission", "Location", "Denied");
                prefs.edit().putBoolean("pref_perm_location", false).apply();
                locationPref.setChecked(false);
                break;
            case 35:
                analytics.logEvent(context, "Permission", "State", "Denied");
                prefs.edit().putBoolean("pref_perm_state", false).apply();
                statePref.setChecked(false);
                break;
        }
        Toast.makeText(context, String.valueOf(getResources().getText(R.string.ychanteSauveu)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only logs the grant; the switch is already on because turning it on started the request.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        //Permission granted
        switch (requestCode) {
            case 25:
                analytics.logEvent(context, "Permission", "Location", "Granted");
                break;
            case 35:
                analytics.logEvent(context, "Permission", "State", "Granted");
                break;
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setHasOptionsMenu(true);
        // The resource must be loaded before the findPreference lookups below, which return null
        // for keys it does not define.
        addPreferencesFromResource(R.xml.pref);
        if (context == null)
            context = PassaitSenvo.getAppContext();
        if (getActivity() != null && getActivity().getWindow() != null)
            settings.applyWindowStyle(context, getActivity().getWindow());
        // This store holds the integer flags read below (modType, fontSize, state, find, toolbar);
        // the default store in this.prefs holds the preference keys themselves.
        SharedPreferences prefs = settings.getPreferences(context);
        modType = prefs.getInt("modType", 1);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The defaults are parsed from string resources, so those strings must hold plain
        // integers.
        int fontSize = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.eeprouvDisan)));
        int caller = prefs.getInt("state", Integer.parseInt(context.getString(R.string.krapineAversio)));
        int loc = prefs.getInt("find", Integer.parseInt(context.getString(R.string.trocheLinnoce)));
        locationPref = (SwitchPreference) findPreference("pref_perm_location");
        statePref = (SwitchPreference) findPreference("pref_perm_state");
        overlayPref = (SwitchPreference) findPreference("pref_perm_overlay");
        dateFilterPref = findPreference("btnDateFilter");
        androidx.preference.Preference autostartPref = (SwitchPreference) findPreference("pref_perm_autostart");
        dailyVersesPref = (ListPreference) findPreference("pref_daily_verses");
        audioLangPref = (ListPreference) findPreference("pref_audio_lang");
        audioVoicesPref = (ListPreference) findPreference("pref_audio_voices");
        rememberPref = (SwitchPreference) findPreference("pref_remember");

        // The stored size becomes the decimals of a scale above 1: fontSize 5 gives "1.5f", which
        // parseFloat reads as 1.5, and 15 gives 1.15.
        String fontScale = "1." + fontSize + "f";
        settings.applyFontScale(context, getResources().getConfiguration(), Float.parseFloat(fontScale));
        // The phone-state switch always starts hidden; only a change to pref_caller shows it.
        if (statePref != null)
            statePref.setVisible(false);
        Preference toolbarPref = (SwitchPreference) findPreference("pref_toolbar");
        androidx.preference.Preference callerPref = (SwitchPreference) findPreference("pref_caller");
        Preference nightModePrefPref = (SwitchPreference) findPreference("pref_night_mode");
        int toolBar = prefs.getInt("toolbar", Integer.parseInt(context.getString(R.string.fciliciPassai)));
        // The toolbar switch is hidden when its flag is 0 or when settings reports the toolbar as
        // unavailable.
        if (toolbarPref != null && (toolBar == 0 || settings.isToolbarUnavailable(context)))
            toolbarPref.setVisible(false);
        // A caller flag of 0 hides both the caller switch and the overlay switch.
        if (caller == 0) {
            if (callerPref != null)
                callerPref.setVisible(false);
            if (overlayPref != null)
                overlayPref.setVisible(false);
        }
        // The night mode switch mirrors modType: checked for 2 and unchecked for any other value.
        if (modType == 2 && nightModePrefPref != null) {
            ((SwitchPreference) nightModePrefPref).setChecked(true);
        } else if (nightModePrefPref != null) {
            ((SwitchPreference) nightModePrefPref).setChecked(false);
        }
        // Runtime permissions start at API 23, so below that the permission switches and their
        // whole category are hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (locationPref != null)
                locationPref.setVisible(false);
            if (statePref != null)
                statePref.setVisible(false);
            if (overlayPref != null)
                overlayPref.setVisible(false);
            if (autostartPref != null)
                autostartPref.setVisible(false);
            PreferenceCategory permissions = (PreferenceCategory) findPreference("pref_permissions");
            if (permissions != null) {
                permissions.setVisible(false);
            }
        } else if (loc == 0)
            locationPref.setVisible(false);
        //Checks whether any autostart settings screen can be opened
        for (Intent intent : settings.autostartIntents) {
            // A null result means no installed app handles that intent; the loop stops at the
            // first one that resolves.
            ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null) {
                autostartAvailable = true;
                break;
            }
        }
        if (autostartPref != null)
            autostartPref.setVisible(autostartAvailable);
        // Engine creation is asynchronous; the lists are filled later in onInit. The engine
        // package is passed by name.
        tts = new TextToSpeech(PassaitSenvo.getAppContext(), this, "com.google.android.tts");
        analytics.trackScreen(activity, "Settings");
        if (dateFilterPref != null && dailyVersesPref != null && dailyVersesPref.getValue() != null) {
            // The default "day" keeps the time button visible; only a stored "never" hides it.
            String value = this.prefs.getString("verFreq", "day");
            if (value.equals("never"))
                dateFilterPref.setVisible(false);
            dateFilterPref.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(androidx.preference.Preference preference) {
                    showTimePicker();
                    // Returning false lets the preference run its own click handling after the
                    // picker opens.
                    return false;
                }
            });
        }
        androidx.preference.Preference subscribeBtn = findPreference("pref_subscribe");
        if (subscribeBtn != null) {
            subscribeBtn.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(androidx.preference.Preference preference) {
                    analytics.logEvent(context, "Preferences", "Button", "Subscribe");
                    Intent intent = new Intent(activity, FavorabPharao.class);
                    startActivity(intent);
                    return true;
                }
            });
        }
        androidx.preference.Preference textSizePref = findPreference("pref_text_size");
        if (textSizePref != null) {
            textSizePref.setOnPreferenceClickListener(new androidx.preference.Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(androidx.preference.Preference preference) {
                    TextSizeHelper.instance.show(context, 1, 1, 1, 1, "", 7);
                    // This flag makes onStop and onDestroy dismiss the text size helper later.
                    textSizeChanged = true;
                    return true;
                }
            });
        }
        // The category is hidden only when all four switches exist and are all hidden.
        if (statePref != null && !statePref.isVisible() && autostartPref != null && !autostartPref.isVisible() && locationPref != null && !locationPref.isVisible() && overlayPref != null && !overlayPref.isVisible()) {
            PreferenceCategory permsCat = (PreferenceCategory) findPreference("pref_permissions");
            if (permsCat != null)
                permsCat.setVisible(false);
        }
    }

    @Override
    public void onInit(int initStatus) {
        // Both lists are filled whatever initStatus reports; the loaders only check that the
        // engine field is non-null.
        loadLanguages();
        loadVoices();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions dispatches the result to onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Separate store for flags such as chinesePermission, toolbar_mode and modType, written
        // with null checks below.
        SharedPreferences permPrefs = settings.getPreferences(PassaitSenvo.getAppContext());
        // Each key is tested in turn; every block checks a different key, so at most one of them
        // runs per change.
        if (sharedPreferences != null) {
            // Turning the switch on requests coarse location with request code 25, but only when
            // the EasyPermissions.hasPermissions check fails. Turning it off only shows a message and withdraws nothing.
            if (key.equals("pref_perm_location"))
                if (sharedPreferences.getBoolean("pref_perm_location", true)) {
                    if (!EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION))
                        EasyPermissions.requestPermissions(settings.buildPermissionRequest(context, this, 25, Manifest.permission.ACCESS_COARSE_LOCATION));
                } else {
                    Toast.makeText(context, String.valueOf(getResources().getText(R.string.foiseauxLevites)), Toast.LENGTH_LONG).show();
                }
            if (key.equals("pref_perm_state"))
                if (sharedPreferences.getBoolean("pref_perm_state", true)) {
                    if (!EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE))
                        EasyPermissions.requestPermissions(settings.buildPermissionRequest(context, this, 35, Manifest.permission.READ_PHONE_STATE));
                } else {
                    Toast.makeText(context, String.valueOf(getResources().getText(R.string.foiseauxLevites)), Toast.LENGTH_LONG).show();
                }
            // Acts only when the switch is turned on; onActivityResult later turns it off again if
            // overlay drawing is still not allowed.
            if (key.equals("pref_perm_overlay")) {
                if (sharedPreferences.getBoolean("pref_perm_overlay", true))
                    settings.checkOverlayPermission(context, this);
            }
            // Runs on both on and off: it opens the first autostart screen that resolves and
            // records chinesePermission = 1 in the settings store.
            if (key.equals("pref_perm_autostart")) {
                for (Intent intent : settings.autostartIntents) {
                    ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (resolveInfo != null) {
                        startActivity(intent);
                        if (permPrefs != null)
                            permPrefs.edit().putInt("chinesePermission", 1).apply();
                        break;
                    }
                }
            }
            if (key.equals("pref_toolbar")) {
                // Reads the state from settings rather than from the changed value. Off stops the
                // service and stores toolbar_mode 2, on stores 1 and starts the toolbar, and both
                // cases are logged.
                boolean toolbar = settings.isToolbarEnabled(context);
                if (!toolbar) {
                    context.stopService(new Intent(context, TrenteIdoles.class));
                    if (permPrefs != null)
                        permPrefs.edit().putInt("toolbar_mode", 2).apply();
                } else {
                    if (permPrefs != null)
                        permPrefs.edit().putInt("toolbar_mode", 1).apply();
                    settings.startToolbar(context);
                }
                analytics.logEvent(context, "Preferences", "Toolbar", String.valueOf(toolbar));
            }
            if (key.equals("pref_remember") && rememberPref != null) {
                // On schedules the remember alarm; off uses the same scheduleAlarm call as the
                // daily verses, with frequency "never", id 3 and key "rememberTime" in place of 1
                // and "verTime".
                if (sharedPreferences.getBoolean("pref_remember", true))
                    settings.scheduleRememberAlarm(context, false);
                else
                    settings.scheduleAlarm("00:00", context, "never", "servisrefus.InterieEnglout", 3, "rememberTime", true);
            }
            if (key.equals("pref_caller")) {
                // The caller switch shows or hides both the phone-state and the overlay switch.
                boolean item = sharedPreferences.getBoolean("pref_caller", true);
                if (statePref != null)
                    statePref.setVisible(item);
                if (overlayPref != null)
                    overlayPref.setVisible(item);
            }
            if (key.equals("pref_night_mode")) {
                analytics.logEvent(PassaitSenvo.getAppContext(), "Preferences", "Action", "NightMode");
                // Cycles the mode: 2 becomes 1 with night mode off, 1 becomes 2 with night mode
                // on, and any other value resets to 1 with night mode off. The new value is stored
                // so onCreatePreferences can check the switch next time.
                if (modType == 2) {
                    modType = 1;
                    if (permPrefs != null)
                        permPrefs.edit().putInt("modType", modType).apply();
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                } else if (modType == 1) {
                    modType = 2;
                    if (permPrefs != null)
                        permPrefs.edit().putInt("modType", modType).apply();
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                } else {
                    modType = 1;
                    if (permPrefs != null)
                        permPrefs.edit().putInt("modType", modType).apply();
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                }
            }
            if (key.equals("pref_audio_voices")) {
                // Writes the list's current value back under the same key.
                if (audioVoicesPref != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("pref_audio_voices", audioVoicesPref.getValue());
                    editor.apply();
                }
            }
            // A new language changes the prefix that loadVoices matches, so the voice list is
            // rebuilt.
            if (key.equals("pref_audio_lang"))
                loadVoices();
            if (key.equals("pref_daily_verses")) {
                if (dailyVersesPref != null && dailyVersesPref.getValue() != null) {
                    // Reads the time the same way showTimePicker does, with the same fallback for
                    // a missing value or "0:00".
                    verseTime = sharedPreferences.getString("verTime", settings.getDefaultVerseTime());
                    if (verseTime.equals("0:00"))
                        verseTime = settings.getDefaultVerseTime();
                    String[] reference = verseTime.split(":");
                    int minute = Integer.parseInt(reference[1]);
                    int hour = Integer.parseInt(reference[0]);
                    // An unknown code gives an empty name, which is still passed to scheduleAlarm below.
                    String freq = frequencyName(dailyVersesPref.getValue());
                    switch (freq) {
                        case "day":
                            analytics.logEvent(context, "Alarm", "Set", freq);
                            break;
                        case "week":
                            analytics.logEvent(context, "Alarm", "Set", freq);
                            break;
                        case "never":
                            analytics.logEvent(context, "Alarm", "Set", freq);
                            settings.scheduleAlarm(hour + ":" + minute, context, freq, "servisrefus.InterieEnglout", 1, "verTime", true);
                            break;
                        case "half":
                            analytics.logEvent(context, "Alarm", "Set", "half");
                            break;
                        case "2days":
                            analytics.logEvent(context, "Alarm", "Set", "2days");
                            break;
                        case "2weeks":
                            analytics.logEvent(context, "Alarm", "Set", "2weeks");
                            break;
                    }
                    if (dateFilterPref != null)
                        dateFilterPref.setVisible(!freq.equals("never"));
                    // The time is joined without padding: hour 7 and minute 5 give "7:5".
                    settings.scheduleAlarm(hour + ":" + minute, context, freq, "servisrefus.InterieEnglout", 1, "verTime", true);
                }
            }
        }
    }

    /**
     * Hour and minute come in 24-hour form. The frequency comes from frequencyName, as in the daily verse
     * handler above.
     */
    @Override
    public void onTimeSet(TimePicker picker, int hour, int minute) {
        // Does nothing when the list preference or its value is missing.
        if (dailyVersesPref != null && dailyVersesPref.getValue() != null) {
            String freq = frequencyName(dailyVersesPref.getValue());
            switch (freq) {
                case "day":
                    analytics.logEvent(context, "Alarm", "Set", freq);
                    break;
                case "week":
                    analytics.logEvent(context, "Alarm", "Set", freq);
                    break;
                case "never":
                    analytics.logEvent(context, "Alarm", "Set", freq);
                    break;
                case "half":
                    analytics.logEvent(context, "Alarm", "Set", "half");
                    break;
                case "2days":
                    analytics.logEvent(context, "Alarm", "Set", "2days");
                    break;
                case "2weeks":
                    analytics.logEvent(context, "Alarm", "Set", "2weeks");
                    break;
            }
            // Joined without padding, as in the daily verse handler: 7 and 5 give "7:5".
            settings.scheduleAlarm(hour + ":" + minute, context, freq, "servisrefus.InterieEnglout", 1, "verTime", true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any request code: on API 23 and later, if overlay drawing is still not allowed,
        // the switch and its stored flag are turned off and a message is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context.getApplicationContext())) {
                prefs.edit().putBoolean("pref_perm_overlay", false).apply();
                overlayPref.setChecked(false);
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.ychanteSauveu)), Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The context and activity stored here are used throughout the fragment. onCreate and
     * onCreatePreferences fall back to other contexts while context is still null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
    }

    /**
     * Value and label pair behind the language and voice lists. The sorts in this class always
     * pass labelComparator, so they order by label and do not use compareTo.
     */
    static class SpeechEntry implements Comparable<SpeechEntry> {
        public static Comparator<SpeechEntry> labelComparator = new Comparator<SpeechEntry>() {

            public int compare(SpeechEntry e1, SpeechEntry e2) {
                // Both labels are upper-cased and then compared ignoring case, which orders them
                // alphabetically without regard to case.
                return e1.getLabel().toUpperCase().compareToIgnoreCase(e2.getLabel().toUpperCase());
            }
        };
        /**
         * Becomes the list entry value that gets stored; label is the text shown to the user.
         */
        private final String value;
        private final String label;

        SpeechEntry(String value, String label) {
            this.value = value;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public int compareTo(SpeechEntry entry) {
            return 0;
        }

    }
}
