/*
 * Shows one page of an onboarding slider and runs the permission or settings action tied to that
 * page. Parallel arrays indexed by the position argument supply the page's title, description,
 * image and background. newInstance stores the position, onCreate reads it back along with
 * preferences and the application's stored permission slide, and onViewCreated binds the views and
 * click listeners. When any page after the first becomes visible, setUserVisibleHint runs the
 * action for the title that was stored in the application when this fragment was created, then
 * stores this page's own title there for the next page to pick up. Phone-state requests go through
 * EasyPermissions, whose results return through onRequestPermissionsResult to the granted and
 * denied callbacks, and onActivityResult rechecks the overlay permission when a started screen
 * returns.
 */
package app.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import bible.ligne.audio.francais.courant.PassaitSenvo;
import bible.ligne.audio.francais.courant.R;

import java.lang.ref.WeakReference;
import java.util.List;

import helpers.Analytics;
import helpers.AppUtils;
import pub.devrel.easypermissions.EasyPermissions;

public class SliderPageFragment extends Fragment
        implements EasyPermissions.PermissionCallbacks {

    /**
     * Set in onCreate and left null if the fragment had no context then; later methods use it
     * without a null check.
     */
    private Context context;
    /**
     * Shared singletons for event logging and app helpers such as preferences, font scaling,
     * permission checks and the list of autostart intents.
     */
    private final Analytics analytics = Analytics.instance;
    private final AppUtils appSettings = AppUtils.instance;

    /**
     * Index into titleIds, descriptionIds, imageIds and backgroundIds, so it must lie between 0
     * and 6; onCreate defaults it to 0 when the argument is missing.
     */
    private int position;
    private SharedPreferences prefs;
    /**
     * Read from preferences in onCreate and turned into a font scale in onResume.
     */
    private int fontSize;

    /**
     * Holds a slide title string id, or 0, taken from the application's permission slide.
     * runPermissionAction matches it against title ids, and 0 matches none.
     */
    private int pageState = 0;
    /**
     * Pending callbacks are removed from this handler in onPause, onDestroy and runPermissionAt.
     */
    private final ActivityHandler handler = new ActivityHandler(this);
    private Runnable pendingRunnable;

    //region Resources

    private static final int[] titleIds = {
            R.string.slide_title_intro,
            R.string.slide_title_info,
            R.string.slide_title_phone_state,
            R.string.slide_title_overlay,
            R.string.slide_title_autostart,
            R.string.slide_title_xiaomi,
            R.string.slide_title_last
    };

    /**
     * The sixth entry reuses the autostart description, so the autostart page and the page after
     * it show the same text.
     */
    private static final int[] descriptionIds = {
            R.string.slide_description_intro,
            R.string.slide_description_info,
            R.string.slide_description_phone_state,
            R.string.slide_description_overlay,
            R.string.slide_description_autostart,
            R.string.slide_description_autostart,
            R.string.slide_description_last
    };

    /**
     * All four arrays hold seven entries in the same slide order, so one position selects a
     * matching title, description, image and background.
     */
    private static final int[] imageIds = {        // order of titles matters
            R.drawable.slide_image_intro ,
            R.drawable.slide_image_info ,
            R.drawable.slide_image_phone_state ,
            R.drawable.slide_image_overlay ,
            R.drawable.slide_image_autostart ,
            R.drawable.slide_image_xiaomi ,
            R.drawable.slide_image_last    };

    /**
     * Every entry names the same drawable, so each page gets the same background.
     */
    private static final int[] backgroundIds = {    // root background image
            R.drawable.slide_background,
            R.drawable.slide_background,
            R.drawable.slide_background,
            R.drawable.slide_background,
            R.drawable.slide_background,
            R.drawable.slide_background,
            R.drawable.slide_background
    };

    //endregion

    public static SliderPageFragment newInstance(int position, int size) {

        // The position stored here becomes the array index for every per-page lookup in this
        // fragment.
        SliderPageFragment fragment = new SliderPageFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read back in onCreate.
        args.putInt("slider-position", position);
        args.putInt("slider-quantity", size);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getContext(); // get the context for this fragment
        if (context != null) {
            prefs = appSettings.getPreferences(context);        // initialize preferences
            // The default comes from a string resource, and Integer.parseInt throws
            // NumberFormatException if that string is not a whole number.
            fontSize = prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.default_font_size)));
        }

        // requireActivity throws if the fragment is not attached, and the cast fails unless the
        // application object is a PassaitSenvo.
        PassaitSenvo myApp = (PassaitSenvo) requireActivity().getApplication();
        // setUserVisibleHint sets the permission slide to a title id when such a slide becomes visible, and onDestroy
        // resets it to 0.
        pageState = myApp.getPermissionSlide();

        // ----------- get the position argument for this fragment
        if (getArguments() != null) {
            // getInt returns 0 when the key is absent, which selects the intro page.
            position = getArguments().getInt("slider-position");
            int total_slides = getArguments().getInt("slider-quantity");  // not used
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the results to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    // Permissions granted
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Code 35 is the one requestPhoneStatePermission passes; any code other than 25 or 35 logs
        // nothing.
        if (requestCode == 25) {
            analytics.logEvent(context,"Permission", "Location", "Granted");
        } else if (requestCode == 35) {
            analytics.logEvent(context, "Permission", "State", "Granted");
        }
    }

    // Permissions denied
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == 25) {
            analytics.logEvent(context, "Permission", "Location", "Denied");
        } else if (requestCode == 35) {
            analytics.logEvent(context, "Permission", "State", "Denied");
        }
        // The toast is shown for every denied request code, including ones that were not logged
        // above.
        Toast.makeText(context,
                String.valueOf(getResources().getText(R.string.permission_denied_message)), Toast.LENGTH_LONG)
                .show();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_slider_page,
                container,
                false); // boolean
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pendingRunnable != null)
            handler.removeCallbacks(pendingRunnable);

        // Clears both the field and the application's permission slide so a later page does not replay this action.
        pageState = 0;
        ( (PassaitSenvo) requireActivity().getApplication()).setPermissionSlide(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pendingRunnable != null)
            handler.removeCallbacks(pendingRunnable);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // position > 0 leaves out the intro page. For example, if the phone-state title was stored
        // when the overlay page was created, making the overlay page visible requests the
        // phone-state permission and then stores the overlay title.
        if (isVisibleToUser && position > 0) {

            // Runs the action for the title stored as the permission slide when this fragment was created,
            // before this page records its own title below.
            runPermissionAction(pageState);

            // Stays 0 on the last slide, so the permission slide is then left unchanged.
            int id = 0;
            // For positions 1 to 5 this chain sets id to titleIds[position] itself; only the last
            // title matches no branch.
            if (titleIds[position] == R.string.slide_title_info)
                id = R.string.slide_title_info;
            else if (titleIds[position] == R.string.slide_title_phone_state)
                id = R.string.slide_title_phone_state;
            else if (titleIds[position] == R.string.slide_title_overlay)
                id = R.string.slide_title_overlay;
            else if (titleIds[position] == R.string.slide_title_autostart)
                id = R.string.slide_title_autostart;
            else if (titleIds[position] == R.string.slide_title_xiaomi)

                id = R.string.slide_title_xiaomi;

            // Only the application's value changes here; this fragment's pageState keeps the value
            // it read in onCreate.
            if (id != 0) ((PassaitSenvo) requireActivity().getApplication()).setPermissionSlide(id);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view,
                             @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resource lookups throw ArrayIndexOutOfBoundsException if position is outside 0 to 6.
        view.setBackground(ContextCompat.getDrawable(context, backgroundIds[position]));  // my root background image changes

        TextView title = view.findViewById(R.id.title);
        title.setText(titleIds[position]);

        TextView description = view.findViewById(R.id.description);
        description.setText(descriptionIds[position]);

        ImageView img = view.findViewById(R.id.image);
        img.setImageResource(imageIds[position]);

        //--------- ACTION BUTTON
        TextView actionView = view.findViewById(R.id.action_button);
        if (actionView != null) {
            // The intro page hides the button and the last page relabels it; the click listener
            // below tells the last page apart by that label.
            if (titleIds[position] == R.string.slide_title_intro) {
                actionView.setVisibility(View.GONE);  // remove the button
            } else if (titleIds[position] == R.string.slide_title_last) {
                actionView.setText(getText(R.string.button_never_permissions)); // change text on button
            }
        }

        if (actionView != null) {
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Compares the label rather than the position, so only a button showing the
                    // never-permissions text opens the dialog, and every other label runs the page
                    // action.
                    if (actionView.getText().toString().contentEquals(context.getText(R.string.button_never_permissions))){
                        new AlertDialog.Builder(context, R.style.SliderDialogTheme)
                                .setTitle( context.getString(R.string.never_permissions_heading) )
                                .setMessage( context.getString(R.string.never_permissions_text) )
                                .setCancelable(false)
                                .setPositiveButton( context.getString(R.string.never_permissions_confirm) , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (prefs != null) {
                                            // apply writes the flag asynchronously; cancelling the
                                            // dialog leaves preferences unchanged.
                                            prefs.edit().putBoolean("neverPermissions", true).apply();
                                        }
                                        analytics.logEvent(context, "Intro", "Click", "Never permissions");
                                    }
                                }).setNegativeButton(context.getString(R.string.never_permissions_cancel),null).show();
                    }
                    else {
                        runPermissionAt(position);
                    }
                }
            });
        }

        // The image runs the same page action as the button on every page; on the intro and last
        // pages runPermissionAt matches no title and does nothing.
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runPermissionAt(position);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (context != null) {
            // Builds a decimal by joining strings, e.g. fontSize 2 gives "1.2f", which is 1.2, and
            // 15 gives "1.15f", which is 1.15; Float.parseFloat accepts the trailing f.
            String fontSizeStr  = "1.". concat(String.valueOf(fontSize)).concat("f");
            Configuration configuration = getResources().getConfiguration();
            appSettings.applyFontScale(context, configuration, Float.parseFloat(fontSizeStr));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //-- check whether the SYSTEM_ALERT_WINDOW permission was granted
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context.getApplicationContext())) { // permission denied
                Toast.makeText(context,
                        String.valueOf(getResources().getText(R.string.permission_denied_message)), Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    // Runs the action of the page at the given position
    public void runPermissionAt(int position) {

        // Dispatches by the title at the given position. Phone state requests the permission,
        // overlay checks it and logs a grant, and the two settings pages open screens and set
        // preference flags; other titles do nothing.
        if (pendingRunnable != null) handler.removeCallbacks(pendingRunnable);

        if (titleIds[position] == R.string.slide_title_phone_state)   // permission asks for phone call state
            requestPhoneStatePermission();

        else if (titleIds[position] == R.string.slide_title_overlay) {  // permission asks for overlay

            boolean granted = appSettings.checkOverlayPermission(context, this);
            if (granted) analytics.logEvent(context,"Permission", "Overlay", "Granted");

        } else if (titleIds[position] == R.string.slide_title_autostart) {

            Intent intent = null;

            // Tries the intents in list order and starts only the first that resolves to an
            // activity; if none resolves, nothing opens and no flag is written.
            for (Intent in : appSettings.autostartIntents) {

                PackageManager mgr = context.getPackageManager();

                if (mgr.resolveActivity(in, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    intent = in; // found an activity that is implemented
                    startActivity(intent);

                    if (prefs != null)
                        prefs.edit().putInt("chinesePermission", 1).apply();

                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit().putBoolean("pref_perm_autostart", true).apply();
                    break;
                }
            }
        } else if (titleIds[position] == R.string.slide_title_xiaomi) {

            //Just opens to the Xiaomi permissions Activity
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            ComponentName componentName = new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity");
            intent.setComponent(componentName);
            intent.putExtra("extra_pkgname", context.getPackageName());
            startActivity(intent);

            // The flag is written both to the app's preferences and to the default shared
            // preferences.
            if (prefs != null)
                prefs.edit().putInt("xiaomiPermission", 1).apply();

            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit().putBoolean("pref_perm_startinbg", true).apply();
        }
    }

    private void requestPhoneStatePermission() {  // request phone call state permission if needed
        // Asks only when the permission is missing, using request code 35, which the result
        // callbacks map to the State event.
        if (!EasyPermissions.hasPermissions(context, android.Manifest.permission.READ_PHONE_STATE)) {
            EasyPermissions.requestPermissions(appSettings.buildPermissionRequest(context, this, 35, android.Manifest.permission.READ_PHONE_STATE));
        }
    }

    /**
     * Keyed by a title id rather than a position, so 0 or any id without a branch does nothing.
     * Unlike runPermissionAt, it ignores the overlay check's result and logs no grant.
     */
    private void runPermissionAction(int pageState) {
        if (pageState == R.string.slide_title_phone_state)   // permission asks for phone call state
            requestPhoneStatePermission();
        else if (pageState == R.string.slide_title_overlay)  // permission asks for overlay - going to the screen
            appSettings.checkOverlayPermission(context, this);
        else {      //auto start is just opening a screen for the user for this one.
            if (pageState == R.string.slide_title_autostart) {
                Intent intent = null;

                for (Intent in : appSettings.autostartIntents) {

                    PackageManager packageManager = context.getPackageManager();

                    if (packageManager.resolveActivity(in, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                        intent = in; // found an activity that is implemented
                        startActivity(intent);

                        if (prefs != null)
                            prefs.edit().putInt("chinesePermission", 1).apply();

                        PreferenceManager.getDefaultSharedPreferences(context)
                                .edit().putBoolean("pref_perm_autostart", true).apply();
                        break;
                    }
                }
            } else if (pageState == R.string.slide_title_xiaomi) { // Just opens to the Xiaomi permissions Activity

                Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                ComponentName componentName = new ComponentName("com.miui.securitycenter",
                        "com.miui.permcenter.permissions.PermissionsEditorActivity");
                intent.setComponent(componentName);
                intent.putExtra("extra_pkgname", context.getPackageName());
                startActivity(intent);

                if (prefs != null)
                    prefs.edit().putInt("xiaomiPermission", 1).apply();

                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit().putBoolean("pref_perm_startinbg", true).apply();

            }
        }
    }

    // Holds the fragment weakly so the handler does not leak it
    private static class ActivityHandler extends Handler {

        /**
         * A weak reference lets the fragment be collected while the handler still exists.
         */
        private final WeakReference<SliderPageFragment> activityRef;

        public ActivityHandler(SliderPageFragment activity) {
            activityRef = new WeakReference<>(activity);
        }
    }
}
