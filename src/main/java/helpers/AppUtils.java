/*
 * Gathers the app's shared helpers behind one instance. Most methods read or write the private
 * "BiblePreferences" store, which holds remote-config switches and saved state. User settings such
 * as the toolbar switch and the alarm times live in the default preferences, so related values can
 * sit in two stores. The only field state is appContext, which readState needs, and the last
 * snackbar. initTracking ties the alarm scheduling and the toolbar service together at start.
 */
package helpers;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.snackbar.Snackbar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import bible.ligne.audio.francais.courant.DivisCommett;
import bible.ligne.audio.francais.courant.PassaitSenvo;
import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.javelottattei.TrenteIdoles;
import bible.ligne.audio.francais.courant.letonnelesquel.LespacAucune;
import bible.ligne.audio.francais.courant.letonnelesquel.MaladesCherche;
import bible.ligne.audio.francais.courant.letonnelesquel.ManqueRoyau;
import bible.ligne.audio.francais.courant.ontilravir.ParvintDemit;

/**
 * App-wide helpers: preferences, messages, colours, screens, alarms and the toolbar service.
 */
public class AppUtils {

    public static final AppUtils instance = new AppUtils();

    /**
     * Notification channel id. setUpMainProcess creates the channel under this id, and the verse
     * notifications are posted to it.
     */
    public static final String CHANNEL_ID = "verses";
    /**
     * scheduleAlarm joins this to the package name with a dot, so it names the receiver relative
     * to that package.
     */
    public static final String RECEIVER = "servisrefus.InterieEnglout";

    // The ten mark colours (R.color names) in the order of the colour sheet; mark code = index + 1
    private static final String[] MARK_COLORS = {"nanneauxMomen", "bappuiXdpy", "wressusBethle", "bobtiennVoiti",
            "ydansPerce", "ndetressSeteig", "kvetemenGuerres", "iprochAvvien", "dmilleDouvra", "fseraienWtnkg"};

    // Backgrounds of the verse card, chosen by index
    private static final int[] BACKGROUNDS = {0xFF1F4E79, 0xFF2E7D32, 0xFF6A1B9A, 0xFF8B4513, 0xFF37474F, 0xFFAD1457};

    // Phone makers' autostart settings screens
    public final List<Intent> autostartIntents = Arrays.asList(
            new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),
            new Intent().setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")),
            new Intent().setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity")));

    /**
     * Holds the application context rather than an activity, so keeping it in this long-lived
     * instance does not hold a screen. It is null until setAppContext runs.
     */
    private Context appContext;

    // ---- Preferences and app state ----

    public SharedPreferences getPreferences(Context context) {
        // A private store named BiblePreferences. It is separate from PreferenceManager's default
        // store, which the toolbar and alarm code below also read.
        return context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
    }

    // Creates the channel of the daily verse and reminder notifications
    public void setUpMainProcess(Context context) {
        // Channels exist only from Android O, so nothing is created on earlier versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.menu_daily), NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    public void finishMainProcessSetUp(Context context) {
        setAppContext(context);
    }

    public void loadAppState(Context context) {
        // Falls back to "DEFAULT" until a value has been saved under this key.
        PassaitSenvo.processName = getPreferences(context).getString("qtaqbfHaterai", "DEFAULT");
    }

    public void setAppContext(Context context) {
        // Stores the application context even when an activity is passed in.
        appContext = context.getApplicationContext();
    }

    // The state saved as "qtaqbfHaterai" (PassaitSenvo.processName): the app's process name
    public String readState() {
        // Throws NullPointerException if neither setAppContext nor finishMainProcessSetUp has
        // stored the context yet.
        return appContext.getApplicationInfo().processName;
    }

    public String encode(String value) {
        // NO_WRAP keeps the Base64 output on one line. UTF-8 makes the same text give the same
        // bytes on every device.
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    // What the config request tells the server
    public String buildPayload(Context context) {
        Map<String, String> payload = new HashMap<>();
        payload.put("package", context.getPackageName());
        // A referrer that was never saved is sent as an empty string.
        payload.put("referrer", getPreferences(context).getString("installReferer", ""));
        return new JSONObject(payload).toString();
    }

    public String getUserId(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // The id is created on the first call. apply writes to disk later but updates the
        // in-memory values at once, so the read below already sees the new id.
        if (!prefs.contains("userId")) prefs.edit().putString("userId", UUID.randomUUID().toString()).apply();
        return prefs.getString("userId", "");
    }

    public void setAppRunning(Context context, boolean running) {
        getPreferences(context).edit().putBoolean("appRunning", running).apply();
    }

    public void setToolbarRunning(Context context, boolean running) {
        getPreferences(context).edit().putBoolean("toolbarRunning", running).apply();
    }

    // Toolbar taps open their screen directly only while the app is running
    public boolean isAccessGranted(Context context) {
        // Reads the flag that setAppRunning writes, and is false until that has run.
        return getPreferences(context).getBoolean("appRunning", false);
    }

    public boolean isAccessCheckEnabled(Context context) {
        return true;
    }

    public boolean isConsentGiven(Activity activity) {
        return true;
    }

    public void initAnalytics(Context context) {
        Analytics.instance.logEvent(context, "App", "Consent", "Given");
    }

    public void recordBackPress(Context context, String screen) {
        Analytics.instance.logEvent(context, screen, "Back", "Press");
    }

    // The referrer is asked for until it has been saved once
    public boolean isReferrerEnabled(Context context) {
        // Once installReferer exists, even as an empty string, this stays false.
        return !getPreferences(context).contains("installReferer");
    }

    // The remote config's "exits" flag (stored by the splash) closes the app's screens
    public boolean isBlocked(Activity activity) {
        return getPreferences(activity).getInt("exits", 0) == 1;
    }

    // "Daily"/"Remember" verse lists, saved as JSON arrays
    public ArrayList<String> getSavedVerseList(Context context, String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // A missing key reads as "[]" and gives an empty list.
            JSONArray array = new JSONArray(getPreferences(context).getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        } catch (JSONException e) {
            // Nothing readable saved: empty list
        }
        return list;
    }

    public void saveVerseList(Context context, String key, List<String> list) {
        // Stored as a JSON array string, which getSavedVerseList reads back in the same order.
        getPreferences(context).edit().putString(key, new JSONArray(list).toString()).apply();
    }

    public String getLastChapter(Context context, String bookName) {
        // Null when the book has never been opened, so the caller picks the default.
        return getPreferences(context).getString("last" + bookName, null);
    }

    public boolean getMainFlag(Context context) {
        return getPreferences(context).getBoolean("mainFlag", true);
    }

    public void setMainFlag(Context context, boolean flag) {
        getPreferences(context).edit().putBoolean("mainFlag", flag).apply();
    }

    // ---- Features switched by the remote config ----

    // "str" (store) and "vid" (video) menu items
    public boolean isFeatureEnabled(Context context, String feature) {
        // "str" reads the store switch, and any other name, not only "vid", reads the video
        // switch. A missing value counts as off.
        return getPreferences(context).getInt("str".equals(feature) ? "store" : "video", 0) != 0;
    }

    public void openLink(Context context, String feature) {
        // The video link searches for the R.string.uperdrReunit text. Uri.encode keeps its spaces
        // and accents intact in the query.
        openUrl(context, "str".equals(feature) ? context.getString(R.string.jconseFormell)
                : "https://www.youtube.com/results?search_query=" + Uri.encode(context.getString(R.string.uperdrReunit)));
    }

    public boolean isOverlayRequired(Context context) {
        // The default comes from a string resource parsed as an integer. Any non-zero value means
        // required.
        return getPreferences(context).getInt("state", Integer.parseInt(context.getString(R.string.krapineAversio))) != 0;
    }

    public boolean isToolbarEnabled(Context context) {
        // Both must hold: the user's pref_toolbar switch, which is on by default, and the stored
        // toolbar config, whose default comes from a resource.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_toolbar", true)
                && getPreferences(context).getInt("toolbar", Integer.parseInt(context.getString(R.string.fciliciPassai))) != 0;
    }

    public boolean isToolbarUnavailable(Context context) {
        // Based only on whether notifications are enabled for the app.
        return !NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public int getShortcutVersion(Context context) {
        return 1;
    }

    public boolean canAddShortcut(Context context) {
        // Needs both the stored shortcut switch and a launcher that supports pinned shortcuts.
        return getPreferences(context).getInt("shortcut", 0) != 0 && ShortcutManagerCompat.isRequestPinShortcutSupported(context);
    }

    public void addShortcut(Context context) {
        ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(context, "home")
                .setShortLabel(context.getString(R.string.uperdrReunit))
                .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
                .setIntent(new Intent(context, MaladesCherche.class).setAction(Intent.ACTION_MAIN)).build();
        ShortcutManagerCompat.requestPinShortcut(context, info, null);
        // Stored as soon as the request is sent, without waiting for the launcher's answer.
        getPreferences(context).edit().putInt("ShorcutInstalled", getShortcutVersion(context)).apply();
    }

    // ---- Ads (the ad SDKs are stand-ins that never fill) ----

    // Where the ad chain starts: 0 none, 1 Facebook, 2 AdMob native, 3 web banner, 4 AdMob banner
    public int getAdMode(Context context) {
        // A missing value gives 0.
        return getPreferences(context).getInt("natives", 0);
    }

    public int getNativeAdType(Context context) {
        return getPreferences(context).getInt("nat", 0);
    }

    public AdSize getAdSize(Context context, AppCompatActivity activity) {
        // Always the 320 by 50 size, whatever the screen.
        return new AdSize(320, 50);
    }

    public void bindNativeAdView(NativeAd ad, NativeAdView view, boolean withMedia) {
        // No native ad is ever loaded, so there is nothing to bind
    }

    public boolean allowPopups(Context context) {
        return false;
    }

    public void initAds(Context context) {
        // initAds and refreshConfig both recompute the ad flags from the isPurchased preference
        // through ParvintDemit.
        ParvintDemit.getInstance().initialize(context);
    }

    public void refreshConfig(Context context) {
        ParvintDemit.getInstance().refresh(context);
    }

    public void setAdsEnabled(boolean enabled, Activity activity) {
        PassaitSenvo.adsEnabled = enabled;
    }

    public boolean canShowInterstitial(Context context) {
        // Allowed unless the stored inters value is 0. A missing value counts as allowed.
        return getPreferences(context).getInt("inters", 1) != 0;
    }

    // ---- Dialogs ----

    // Asks once: the answer, yes or no, is stored under key; yes also runs action
    private Dialog prompt(final Context context, final String key, int title, final Runnable action) {
        // Returns null without showing anything once the key holds a non-zero answer, so callers
        // must accept a null dialog.
        if (getPreferences(context).getInt(key, 0) != 0) return null;
        return new AlertDialog.Builder(context, R.style.pdautresVienn).setTitle(title)
                .setPositiveButton(R.string.ijaazaniParlas, (dialog, which) -> {
                    // Either button stores 1 for the key. Dismissing with Back or an outside tap
                    // stores nothing, so the prompt appears again next time.
                    getPreferences(context).edit().putInt(key, 1).apply();
                    action.run();
                })
                .setNegativeButton(R.string.habandLinju, (dialog, which) -> getPreferences(context).edit().putInt(key, 1).apply())
                .show();
    }

    // Offers the notification toolbar
    public Dialog showToolDialog(Context context, String kind) {
        // Each prompt has its own key, so the toolbar, rate and interstitial prompts are each
        // asked once, independently of one another.
        return prompt(context, "rateMeTool", R.string.pref_toolbar, () -> startToolbar(context));
    }

    public Dialog showRateDialog(Context context, String kind) {
        return prompt(context, "rateMeCall", R.string.menu_rateus, () -> rateApp(context));
    }

    public Dialog showInterstitial(Context context, AppCompatActivity activity) {
        return prompt(context, "rateMeNow", R.string.menu_rateus, () -> rateApp(context));
    }

    public boolean shouldShowWelcome(Context context) {
        // True only while numRun is exactly 1.
        return getPreferences(context).getInt("numRun", 0) == 1;
    }

    public void showWelcome(Context context) {
        Toast.makeText(context, R.string.slide_title_intro, Toast.LENGTH_LONG).show();
    }

    // SnackbarManager holds a snackbar queued behind the one on screen only weakly
    private Snackbar snackbar;

    public void showToast(Context context, View rootView, String message, String length, int kind) {
        // Any length other than "LONG" shows briefly.
        snackbar = Snackbar.make(rootView, message, "LONG".equals(length) ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
        snackbar.show();
    }

    // ---- Screens and links ----

    public Intent verseIntent(Context context, String bookName, int chapter, int bookId, int verse, int chapQuant,
                              int daily, String source) {
        // Carries the reading position as extras, with the source argument stored under
        // bxruqmBenja.
        return new Intent(context, LespacAucune.class).putExtra("Book", bookId).putExtra("Chap", chapter)
                .putExtra("Ver", verse).putExtra("ChapQuant", chapQuant).putExtra("BookName", bookName)
                .putExtra("Daily", daily).putExtra("bxruqmBenja", source);
    }

    // Opens the reader at a verse
    public void openVerse(Context context, String bookName, int chapter, int bookId, int verse, int chapQuant,
                          int daily, String source) {
        context.startActivity(verseIntent(context, bookName, chapter, bookId, verse, chapQuant, daily, source));
    }

    public Intent cardIntent(Context context, String source, int chapQuant, String text, String bookName, String verse,
                             int chapter, int bookId, int image) {
        // The verse is parsed to an int here, so a verse string that is not a number throws
        // NumberFormatException.
        return new Intent(context, ManqueRoyau.class).putExtra("ChapQuant", chapQuant).putExtra("v_text", text)
                .putExtra("b_name", bookName).putExtra("v_number", Integer.parseInt(verse)).putExtra("c_number", chapter)
                .putExtra("b_id", bookId).putExtra("imgBg", image).putExtra("bxruqmBenja", source);
    }

    // Opens the verse card, from which the verse is shared as an image
    public void shareVerseImage(Context context, String source, int chapQuant, String text, String bookName, String verse,
                                int chapter, int bookId, int image) {
        context.startActivity(cardIntent(context, source, chapQuant, text, bookName, verse, chapter, bookId, image));
    }

    // Background of the card for a share
    public int getShareStyle(Context context) {
        return getRandomBackgroundId(context);
    }

    public int getRandomBackgroundId(Context context) {
        // Creates a new Random on each call and returns an index from 0 to 5, one per BACKGROUNDS
        // entry.
        return new Random().nextInt(BACKGROUNDS.length);
    }

    public Drawable getBackgroundDrawable(Context context, int id) {
        // The modulo wraps large ids, so 7 gives index 1. The gradient runs from that colour at
        // top left to black at bottom right. A negative id gives a negative index and throws.
        return new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{BACKGROUNDS[id % BACKGROUNDS.length], 0xFF000000});
    }

    // Leaves the splash for home
    public void startScreen(Activity activity, String source) {
        activity.startActivity(new Intent(activity, DivisCommett.class).putExtra("bxruqmBenja", source));
        // The splash is finished, so Back from home leaves the app instead of returning to it.
        activity.finish();
    }

    public void openUrl(Context context, String url) {
        // Throws ActivityNotFoundException when no installed app can open the URL.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void rateApp(Context context) {
        openUrl(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
    }

    public String buildShareText(Context context, String kind, String book, String chapter, String verse, String text) {
        String reference = book + " " + chapter + ":" + verse;
        // For Jean 3:16, "WA" gives *Jean 3:16* with the text on the next line. "FB" gives the
        // quoted text followed by the reference. Any other kind gives the text, then the
        // reference, then the store link, each on its own line.
        if ("WA".equals(kind)) return "*" + reference + "*\n" + text;
        if ("FB".equals(kind)) return "\"" + text + "\" " + reference;
        return text + "\n" + reference + "\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public String formatVerseText(String text, String state) {
        // Strips HTML markup and decodes entities, so "<i>Dieu</i> &amp; moi" becomes "Dieu &
        // moi".
        return Html.fromHtml(text).toString();
    }

    // "female 1 local" -> "Female 1 local"
    public String formatVoiceName(String name) {
        // An empty name is returned as it is, and only the first character changes case.
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public Bitmap captureView(View view) {
        // Needs a laid-out view, because a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public Uri saveShareImage(Context context, Bitmap bitmap, boolean showLogo, String reference, String text,
                              String name, String folder, boolean jpeg) {
        // insertImage returns null when the media store refuses the insert, and that null is
        // passed on as a null Uri.
        String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, name, reference);
        return url == null ? null : Uri.parse(url);
    }

    // ---- Devices, network and other apps ----

    public boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no active network the result is null, which counts as offline.
        return info != null && info.isConnected();
    }

    public boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 only asks whether the package exists. NameNotFoundException means it is not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isWhatsappInstalled(Context context) {
        return isPackageInstalled(context, "com.whatsapp");
    }

    public boolean isInstagramInstalled(Context context) {
        return isPackageInstalled(context, "com.instagram.android");
    }

    public boolean isXiaomiDevice() {
        // Compared without case, so "Xiaomi" and "XIAOMI" both match.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public boolean hasChinesePermission(Context context) {
        // Only the value 1 counts, and a missing value reads as 0.
        return getPreferences(context).getInt("chinesePermission", 0) == 1;
    }

    public boolean hasXiaomiPermission(Context context) {
        return getPreferences(context).getInt("xiaomiPermission", 0) == 1;
    }

    // True when the app may already draw overlays; otherwise opens the system screen for it
    public boolean checkOverlayPermission(Context context, Fragment fragment) {
        // Below Android M there is no runtime grant for overlays, so the result is true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)) return true;
        // The fragment receives the outcome in onActivityResult under request code 5469. This
        // method returns false at once, before the user answers.
        fragment.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())), 5469);
        return false;
    }

    public pub.devrel.easypermissions.PermissionRequest buildPermissionRequest(Context context, Fragment fragment,
                                                                              int requestCode, String permission) {
        // The request is tied to the fragment, so the permission result comes back to that
        // fragment.
        return new pub.devrel.easypermissions.PermissionRequest.Builder(fragment, requestCode, permission).build();
    }

    public boolean isTtsBusy(Context context) {
        // Any active music stream counts as busy, not only speech from this app.
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isMusicActive();
    }

    // ---- Look ----

    public void applyWindowStyle(Context context, Window window) {
        // Status bar colouring exists from Lollipop on, so older versions keep the theme colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) window.setStatusBarColor(ContextCompat.getColor(context, R.color.bpkdtuVbyrm));
    }

    public void applyFontScale(Context context, Configuration configuration, float scale) {
        configuration.fontScale = scale;
        // Changes this context's resources in place, so the new scale affects resources looked up
        // afterwards.
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    public void setKeepScreenOn(boolean on, Activity activity) {
        // Clearing the flag undoes an earlier call on the same window.
        if (on) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public int dpToPx(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 is 27.5, which gives 28
        // px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public int pxToDp(Context context, int px) {
        // Truncates rather than rounds: 28 px at density 2.75 is 10.18, which gives 10 dp.
        return (int) (px / context.getResources().getDisplayMetrics().density);
    }

    public int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform defines no status_bar_height dimension.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    // Long verses get a smaller text
    public float calculateTextSize(int size, String text) {
        // Above 120 characters the size shrinks in proportion: size 20 with 240 characters gives
        // 10, and 120 or fewer characters keeps 20.
        return text.length() > 120 ? size * 120f / text.length() : size;
    }

    // Fades a list in after its content changed
    public void revealList(AbsListView list, int duration) {
        // Alpha is set to 0 first, so the fade starts from invisible even if the list was already
        // showing.
        list.setAlpha(0f);
        list.animate().alpha(1f).setDuration(duration);
    }

    public View getListChildView(int position, AbsListView list) {
        // Child views exist only for visible rows, so the adapter position is shifted by the first
        // visible one. An off-screen position gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    public void animateHighlight(Context context, final View view, int from, int to, int duration, int flag) {
        // ArgbEvaluator blends each channel separately, so from and to must be packed colour ints,
        // not resource ids.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
        animator.setDuration(duration);
        // Each frame sets the blended colour as the background, so the view ends with the to
        // colour.
        animator.addUpdateListener(animation -> view.setBackgroundColor((Integer) animation.getAnimatedValue()));
        animator.start();
    }

    public int getColorByName(Context context, String name) {
        // Looks up the colour resource by name at run time. An unknown name gives id 0, which
        // getColor rejects with Resources.NotFoundException.
        return ContextCompat.getColor(context, context.getResources().getIdentifier(name, "color", context.getPackageName()));
    }

    // Mark code (1 to 10) -> colour name
    public String colorName(int code) {
        // Code 1 gives the first name. Code 0, or anything above 10, throws
        // ArrayIndexOutOfBoundsException.
        return MARK_COLORS[code - 1];
    }

    // Colour name -> mark code
    public int colorKey(String name) {
        // The inverse of colorName. An unknown name gives an indexOf of -1, hence 0, which
        // colorName cannot take.
        return Arrays.asList(MARK_COLORS).indexOf(name) + 1;
    }

    // ---- Alarms and the toolbar ----

    public String getDefaultVerseTime() {
        return "8:00";
    }

    /**
     * Repeats the alarm receiver (in this app's package) from the next "H:M" on; freq is half, day, 2days, week or
     * 2weeks, anything else cancels it. With save the time and freq are kept under key and "verFreq"/"rememberFreq".
     */
    public void scheduleAlarm(String time, Context context, String freq, String receiver, int id, String key, boolean save) {
        // The frequency key is derived from the time key: "verTime" gives "verFreq" and
        // "rememberTime" gives "rememberFreq". Both values go to the default preferences.
        if (save) PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(key, time).putString(key.replace("Time", "") + "Freq", freq).apply();
        // Using id as the request code gives each alarm id its own PendingIntent, and scheduling
        // the same id again replaces it. The cancel below stops the old alarm first, so an unknown
        // freq leaves it off.
        Intent intent = new Intent().setClassName(context, context.getPackageName() + "." + receiver).putExtra("id", id);
        PendingIntent pending = PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(pending);
        long day = AlarmManager.INTERVAL_DAY;
        // "half" is 12 hours and "2weeks" is 14 days. Any value not listed gives 0.
        long interval = freq.equals("half") ? day / 2 : freq.equals("day") ? day : freq.equals("2days") ? 2 * day
                : freq.equals("week") ? 7 * day : freq.equals("2weeks") ? 14 * day : 0;
        if (interval == 0) return;
        // time must be "H:M" with a number on each side, or the parse below throws.
        String[] parts = time.split(":");
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        start.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        start.set(Calendar.SECOND, 0);
        // A time that has already passed today moves to tomorrow: "8:00" scheduled at 9:30 first
        // fires at 8:00 the next day.
        if (start.getTimeInMillis() <= System.currentTimeMillis()) start.add(Calendar.DAY_OF_MONTH, 1);
        // Inexact repeating lets the system batch wakeups, so each firing can drift from the set
        // time.
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, start.getTimeInMillis(), interval, pending);
    }

    // Daily reminder to go on reading (alarm 3)
    public void scheduleRememberAlarm(Context context, boolean save) {
        // Always 20:00: switching the reminder off saves "00:00" under rememberTime
        scheduleAlarm("20:00", context, "day", RECEIVER, 3, "rememberTime", save);
    }

    // Starts what runs beside the screens: the toolbar and the verse alarms
    public void initTracking(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Started only when both toolbar switches allow it.
        if (isToolbarEnabled(context)) startToolbar(context);
        // save is false, so the stored time and frequency are not rewritten. With nothing stored,
        // the verse comes daily at 8:00.
        scheduleAlarm(prefs.getString("verTime", getDefaultVerseTime()), context, prefs.getString("verFreq", "day"),
                RECEIVER, 1, "verTime", false);
        // The reminder needs both the user switch and the stored remember config, and each is on
        // by default.
        if (prefs.getBoolean("pref_remember", true) && getPreferences(context).getInt("remember", 1) != 0)
            scheduleRememberAlarm(context, false);
    }

    public void startToolbar(Context context) {
        // From Android O on, a service started this way must call startForeground shortly after it
        // starts.
        ContextCompat.startForegroundService(context, new Intent(context, TrenteIdoles.class));
    }
}
