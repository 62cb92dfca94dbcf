/*
 * Splash screen that counts launches, loads the find, state, splash and font values from
 * preferences (falling back to string resources), and detects autostart-capable and Xiaomi
 * devices. With consent, it posts a remote-config request; applyRemoteConfig writes the answer
 * into preferences and fields, then checks for an immediate Play update. A delayed Runnable built
 * by scheduleCheck waits for the PassaitSenvo startup flags. It then picks DivisCommett (target 1)
 * or ThaboRendi (target 2) from the permission flags set by checkPermissionState and the find and
 * state values, sometimes after a full-screen ad. The lifecycle methods remove and repost that
 * check, connect the install-referrer client and cancel pending work.
 */
package bible.ligne.audio.francais.courant.letonnelesquel;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;

import bible.ligne.audio.francais.courant.BaseActivity;
import bible.ligne.audio.francais.courant.DivisCommett;
import bible.ligne.audio.francais.courant.PassaitSenvo;
import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.ontilravir.ParvintDemit;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.play.core.install.InstallState;

import com.google.android.play.core.appupdate.AppUpdateInfo;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import helpers.ConfigFetchTask;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Implements both listeners so the activity itself can be passed to
 * InstallReferrerClient.startConnection and AppUpdateManager.unregisterListener; onStateUpdate and
 * onInstallReferrerServiceDisconnected do nothing.
 */
public class MaladesCherche extends BaseActivity implements InstallReferrerStateListener, com.google.android.play.core.install.InstallStateUpdatedListener
  {
    /**
     * retryCount counts how often the delayed check found startup unfinished and rescheduled
     * itself; it is never reset, so it spans pauses. isXiaomi and isChinese are set only in
     * onCreate and only ever to true.
     */
    private Runnable delayedCheck; private int retryCount; private final ActivityHandler handler = new ActivityHandler(this); private boolean isXiaomi; private boolean isChinese; private InstallReferrerClient installReferrerClient;
    /**
     * updateRequestCode identifies the immediate-update flow's result. maxAttempts (2) is used
     * twice: more than 4 retries force PassaitSenvo.loadingFinished, and after 2 redirects to
     * ThaboRendi, counted in timesPerm, the check sends the user to target 1 instead.
     */
    private final int updateRequestCode = 220297652; @Override public void onStateUpdate(InstallState state) { /* Callback required by interfaces; no implementation. */ } private int permTimes; private boolean permLocation; private boolean permState; private boolean permOverlay; private boolean permChinese; private boolean permXiaomi; private com.google.android.play.core.appupdate.AppUpdateManager updateManager; private boolean referrerConnected; private final int maxAttempts = 2;
    /**
     * findValue and stateValue start from stored prefs or resource defaults and may be replaced by
     * applyRemoteConfig while the check is pending; splashValue 1 makes openTarget show a
     * full-screen ad first.
     */
    private RequestQueue requestQueue; private int stateValue; private int findValue; private int fontSize; private int splashValue;
    /**
     * updateRequested becomes true once the immediate update flow starts; checkPaused marks that
     * onPause removed the check so onResume can repost it.
     */
    private boolean updateRequested; private boolean neverPermissions; private boolean checkPaused;

    /**
     * Only postDelayed and removeCallbacks are used on this handler; it refers to the activity
     * through a WeakReference.
     */
    private static class ActivityHandler extends Handler {
      private final WeakReference<MaladesCherche> activityRef;
      public ActivityHandler(MaladesCherche activity){activityRef=new WeakReference<>(activity);}
     }

    @Override public void onInstallReferrerServiceDisconnected(){ /* Callback required by interfaces; no implementation. */ }

    /**
     * Called on the main thread from the Volley success listener with the re-decoded body. Except
     * for run, which is compared with "1", each value must parse with Integer.parseInt. Each value
     * present is written to prefs, and splash, find and state also refresh the fields the delayed
     * check reads. Example: {"run":"1","find":"0","state":"1"} stores isPurchased true, find 0 and
     * state 1, and sets findValue 0 and stateValue 1.
     */
    public void applyRemoteConfig(final String response)
{
    SharedPreferences.Editor editor = prefs.edit();
    String run = null, natives = null, inters = null, exits = null, find = null, toolbar = null, nat = null, state = null, store = null, video = null, shortcut = null, tool_prompt = null, call_prompt = null, first_inter = null, other_inter = null, splash = null, remember = null, canbuy = null;

    try {
        JSONObject jsonObject = new JSONObject(response);
        // An empty object {} writes nothing but still reaches the update check below.
        if(jsonObject.length() != 0){
            try {
                // JSONObject.get throws for a missing key, so the first absent key ends the
                // reading; String.valueOf turns numbers and strings alike into text for parseInt.
                run = String.valueOf(jsonObject.get("run"));
                natives = String.valueOf(jsonObject.get("natives"));
                inters = String.valueOf(jsonObject.get("inters"));
                exits = String.valueOf(jsonObject.get("exits"));
                find = String.valueOf(jsonObject.get("find"));
                toolbar = String.valueOf(jsonObject.get("toolbar"));
                nat = String.valueOf(jsonObject.get("nat"));
                state = String.valueOf(jsonObject.get("state"));
                store = String.valueOf(jsonObject.get("store"));

                video = String.valueOf(jsonObject.get("video"));
                shortcut = String.valueOf(jsonObject.get("shortcut"));
                tool_prompt = String.valueOf(jsonObject.get("tool_prompt"));
                call_prompt = String.valueOf(jsonObject.get("call_prompt"));
                first_inter = String.valueOf(jsonObject.get("first_inter"));
                other_inter = String.valueOf(jsonObject.get("other_inter"));
                splash = String.valueOf(jsonObject.get("splash"));
                remember = String.valueOf(jsonObject.get("remember"));
                canbuy = String.valueOf(jsonObject.get("shop"));
            } catch (JSONException e) {
                // Values read before the failing key are kept; the rest stay null.
                if(analytics != null) {
                    analytics.logEvent(baseContext, "Parse json", "Error",String.valueOf(e));
                }
                e.printStackTrace();
            }
            if(run != null)
            {
                // Any value other than "1", such as "0", stores isPurchased false.
                boolean isPurchased = run.equals("1");
                editor.putBoolean("isPurchased", isPurchased).apply();
            }
            if (splash != null)
            {
                // Kept in the field as well because openTarget reads splashValue, not the stored
                // pref.
                splashValue = Integer.parseInt(splash);
            }
            if (natives != null)
            {
                editor.putInt("natives", Integer. parseInt(natives)).apply();
            }
            if(inters != null)
            {
                editor.putInt("inters", Integer. parseInt(inters)).apply();
            }
            if(exits != null)
            {
                editor.putInt("exits", Integer. parseInt(exits)).apply();
            }
            if (nat != null)
            {
                editor.putInt("nat", Integer. parseInt(nat)).apply();
            }
            if (store != null)
            {
                editor.putInt("store", Integer. parseInt(store)).apply();
            }
            if (video != null)
            {
                editor.putInt("video", Integer.parseInt(video)).apply();
            }
            if (shortcut != null)
            {
                editor.putInt("shortcut", Integer.parseInt(shortcut)).apply();
            }
            if (toolbar != null)
            {
                editor.putInt("toolbar", Integer.parseInt(toolbar)).apply();
            }
            if (tool_prompt != null)
            {
                editor.putInt("tool_prompt", Integer.parseInt(tool_prompt)).apply();
            }
            if (call_prompt != null)
            {
                editor.putInt("call_prompt", Integer.parseInt(call_prompt)).apply();
            }
            if (first_inter != null)
            {
                editor.putInt("first_inter", Integer.parseInt(first_inter)).apply();
            }
            if (other_inter != null)
            {
                editor.putInt("other_inter", Integer.parseInt(other_inter)).apply();
            }
            if (splash != null)
            {
                editor.putInt("splash", Integer.parseInt(splash)).apply();
            }
            if (remember != null)
            {
                editor.putInt("remember", Integer.parseInt(remember)).apply();
            }
            if (canbuy != null)
            {
                editor.putInt("canbuy", Integer.parseInt(canbuy)).apply();
            }
            // find and state also update the fields, so a check that has not run yet uses the
            // remote values, while the perm flags keep what checkPermissionState computed in
            // onCreate.
            if (find != null)
            {
                editor.putInt("find", Integer.parseInt(find)).apply();
                findValue = Integer.parseInt(find);
            }
            if (state != null)
            {
                editor.putInt("state", Integer.parseInt(state)).apply();
                stateValue = Integer.parseInt(state);
            }
        }
    }
    catch (JSONException e) {
        if (analytics != null)  {
            analytics.logEvent(baseContext, "Parse json", "Error",String.valueOf(e));
        }
        e.printStackTrace();
    }
    // Runs whether parsing succeeded or not; below Lollipop updateManager stays null, so the
    // unregister calls in onStop and onDestroy are skipped.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        updateManager = com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(getApplicationContext());
        updateManager.getAppUpdateInfo().addOnSuccessListener(
                updateInfo -> startUpdateFlow(updateInfo)
        );
    }
}

    /**
     * Receives the result of startConnection from onStart. On OK the referrer string is saved
     * under installReferer. The connection is ended for OK, FEATURE_NOT_SUPPORTED and
     * SERVICE_UNAVAILABLE; other codes fall through the switch untouched.
     */
    @Override public void onInstallReferrerSetupFinished(final int responseCode)
    {

        if (installReferrerClient.isReady() && referrerConnected && installReferrerClient != null)
        {
            switch (responseCode)
            {
                case InstallReferrerResponse.OK:
                    try {
                        ReferrerDetails detailsR;
                        detailsR = installReferrerClient.getInstallReferrer();
                        if (detailsR != null) {
                            String referrerData = detailsR.getInstallReferrer();
                            if (prefs != null) {
                                prefs.edit().putString("installReferer", referrerData).apply();
                            }
                        }
                    } catch (RemoteException e) {
                        if(analytics != null) {
                            analytics.logEvent(baseContext, "Install referer", "Error", String.valueOf(e));
                        }
                        e.printStackTrace();
                    }
                    // Reached even when getInstallReferrer threw, since the RemoteException is
                    // caught above.
                    installReferrerClient.endConnection();
                    break;
                case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                    installReferrerClient.endConnection();
                    break;
            }
        }
    }

    /**
     * Fields are loaded from prefs before the request is queued, and Volley delivers its response
     * on the main thread only after onCreate returns, so the permission test at the end always
     * uses stored or default values.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        applyTheme(1);
        setContentView(R.layout.discipl_mourr);
        preferenceStore.applyWindowStyle(baseContext, getWindow());
        // 0 marks a fresh splash; onStop sets it to 1, and onResume then calls startScreen.
        PassaitSenvo.launchCount = 0;
        PassaitSenvo.splashStarted = true;
        // Android versions before 6 have no runtime permissions, so the flag is stored and the
        // permission test below is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            prefs.edit().putBoolean("neverPermissions",true).apply();
        }

        PassaitSenvo.processName =  prefs.getString("qtaqbfHaterai", "DEFAULT");
        // Counts creations of this screen: a stored 4 becomes 5.
        int timesApp = 1;
        timesApp = timesApp+prefs.getInt("timesApp", 0);
        prefs.edit().putInt("timesApp",timesApp).apply();
        permTimes = prefs.getInt("timesPerm",0);
        neverPermissions = prefs.getBoolean("neverPermissions",false);

        // Resource defaults are strings parsed as ints, used until applyRemoteConfig has stored a
        // value.
        findValue = prefs.getInt("find", Integer.parseInt(getString(R.string.trocheLinnoce)));
        stateValue = prefs.getInt("state", Integer.parseInt(getString(R.string.krapineAversio)));

        fontSize = prefs.getInt("fontSize", Integer.parseInt(baseContext.getString(R.string.eeprouvDisan)));

        splashValue = prefs.getInt("splash", Integer.parseInt(getString(R.string.kavaiePlaint)));

        Intent intentExtras = getIntent();
        Bundle bundleExtras = intentExtras.getExtras();

        String actionSplash = null;

        // Without extras, ExtraData keeps what an earlier launch stored.
        if (bundleExtras != null) {
            actionSplash = bundleExtras.getString("Action");
            prefs.edit().putString("ExtraData", actionSplash).apply();
        }

        if (analytics != null)
        {
            analytics.trackScreen(this,"Splash");
        }

        // isChinese becomes true if any autostart intent resolves to an activity; the first match
        // ends the loop.
        for (Intent localIntent : preferenceStore.autostartIntents) { if (getPackageManager().resolveActivity(localIntent, 65536) != null) { isChinese = true; prefs.edit().putBoolean("is_chinese", true).apply(); break; } }
        if (preferenceStore.isXiaomiDevice()) { isXiaomi = true; prefs.edit().putBoolean("is_xiaomi", true).apply(); }


        preferenceStore.setAppContext(PassaitSenvo.getAppContext());
        // Without consent, no analytics start, no remote config is requested and no update check
        // runs, so stored or default values decide the flow.
        if(preferenceStore.isConsentGiven(this))
        {
           if(analytics != null)
            {
                analytics.init(getApplicationContext());
                analytics.startSession(getApplicationContext());
            }

            preferenceStore.initAnalytics(getApplicationContext());

            String archiveURL = getResources().getString(R.string.lveriteChaldee) + getPackageName() + ".json";
            Request<String> archiveRequest;

            // Method 1 is POST.
            archiveRequest = new com.android.volley.toolbox.StringRequest(1, archiveURL,
                    new Response.Listener<String>() {
                        @Override public void onResponse(String response) {
                            String archiveResponse = null;
                            try {
                                // Encoding each character as an ISO-8859-1 byte and decoding those
                                // bytes as UTF-8 turns a body read as Latin-1 into UTF-8 text.
                                // Characters outside Latin-1 come out as ?, and spaces survive
                                // because + is decoded back.
                                archiveResponse = URLEncoder.encode(response, "iso8859-1");
                                archiveResponse = URLDecoder.decode(archiveResponse, "UTF-8");
                                applyRemoteConfig(archiveResponse);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                analytics.logEvent(baseContext, "Message", "Error", String.valueOf(e));
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override public void onErrorResponse(VolleyError error) {
                    analytics.logEvent(baseContext,"Json","Read","Error: "+error);
                }
            })  {
                @Override protected Map<String, String> getParams()   {
                    Map<String, String> mParams = new HashMap<>();
                    // The POST body has one field, request, holding the encoded payload built from
                    // the base context.
                    mParams.put("request", preferenceStore.encode(preferenceStore.buildPayload(baseContext)));
                    return mParams;
                } };


            // A 12.5 second timeout, zero retries and no backoff, so a slow server gives one error
            // callback and the splash goes on with stored values.
            archiveRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(12500, 0, 0.0F));
            // onDestroy passes this same class object to requestQueue.cancelAll.
            archiveRequest.setTag(MaladesCherche.class);
            // A new queue is made on each creation; onDestroy stops it.
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getApplicationContext());
            requestQueue.add(archiveRequest);
            ParvintDemit.getInstance().initialize(getApplicationContext());
            new ConfigFetchTask(this).execute();
        }

        // Still false here, since only the asynchronous update callback sets it, so the first
        // check is always scheduled 3 seconds out.
        if(!updateRequested)
        {
            scheduleCheck(3000);
        }

        if (!neverPermissions)
        {
            // Permission flags are computed only when find or state is 1, or the device is
            // autostart-capable or Xiaomi without the matching permission. Otherwise they stay
            // false, and only the fallback rules can pick target 1.
            if(findValue == 1 || stateValue == 1 || (!preferenceStore.hasChinesePermission(baseContext) && isChinese) || (!preferenceStore.hasXiaomiPermission(baseContext) && isXiaomi))
            {
                checkPermissionState();
            }
        }

    }

    /**
     * Only when an update is available and the immediate type is allowed does it start the flow
     * and set updateRequested, which then stops onResume from calling startScreen. If starting
     * throws, the flag keeps its value.
     */
    private void startUpdateFlow(AppUpdateInfo updateInfo)
    {
        // 2: an update is available
        if (updateInfo.updateAvailability() == 2)
        {
            // 1: immediate update type
            if (updateInfo.isUpdateTypeAllowed(1))
            {
                try {
                    updateManager.startUpdateFlowForResult(updateInfo, 1, this, updateRequestCode);
                    updateRequested = true;
                } catch (IntentSender.SendIntentException e)
                {
                    e.printStackTrace();
                }
            } else {
                updateRequested = false;
            }
        } else{
            updateRequested = false;
        }
    }

    /**
     * Any value other than 1 or 2 starts nothing and leaves the splash open. finish() removes the
     * splash from the back stack.
     */
    private void openActivity(int targetActivity)
    {

        Intent intent = null;

        if (targetActivity == 1)
        {
            intent = new Intent(this, DivisCommett.class);
        }
        else if(targetActivity == 2)
        {
            intent = new Intent(this, ThaboRendi.class);
        }

        if (intent != null)
        {

            intent.putExtra("Perm_Location", permLocation);
            intent.putExtra("Perm_State", permState);
            intent.putExtra("Perm_Overlay", permOverlay);
            intent.putExtra("Perm_Chinese", permChinese);
            intent.putExtra("Is_Chinese",isChinese);
            intent.putExtra("Perm_Xiaomi",permXiaomi);
            intent.putExtra("Is_Xiaomi",isXiaomi);

            intent.putExtra("bxruqmBenja","Splash");

            startActivity(intent);
            finish();
        }
    }

    private void checkPermissionState()
    {
        // Location and state are marked granted without any query. Overlay counts as granted when
        // it is not required, or on Android 6+ when drawing over apps is allowed, so a required
        // overlay on older versions gives false.
        permLocation = true; permState = true;
            permOverlay = !preferenceStore.isOverlayRequired(baseContext) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(baseContext);
            // On other devices these stay false, which blocks the last fallback rule;
            // hasAlwaysPermissions requires neither device type anyway.
            if (isChinese) permChinese = preferenceStore.hasChinesePermission(baseContext);
            if (isXiaomi) permXiaomi = preferenceStore.hasXiaomiPermission(baseContext);
    }


    /**
     * Each call builds a fresh Runnable into delayedCheck, so onPause and onDestroy remove the
     * latest pending one. While startup is unfinished it reposts itself every 1500 ms. Forcing
     * loadingFinished clears only the second half of the condition, so it still waits while
     * xlevitLoiseau and startupReady are both false. Example: the first run is at 3000 ms,
     * retryCount reaches 5 at 9000 ms, and the run at 10500 ms can hand over.
     */
    private void scheduleCheck(final int delay)
     {
        delayedCheck = new Runnable() {@Override public void run() {
            boolean shouldCheckPermissions = (!prefs.getBoolean("xlevitLoiseau", false) && !PassaitSenvo.startupReady) || !PassaitSenvo.loadingFinished;
            if (shouldCheckPermissions)
            {
                retryCount++; if (retryCount > maxAttempts*2) { PassaitSenvo.loadingFinished = true; } scheduleCheck(1500);
            } else {
                // Target 1 also follows from any fallback: permissions never asked, two earlier
                // ThaboRendi visits, find and state both 0, or the partial grants each mix needs.
                // Example: find 0 with state 1 needs permState and permOverlay; find 1 with state
                // 0 needs permLocation.
                boolean hasAlwaysPermissions =
                        permLocation && permState && permOverlay  && !isChinese && !isXiaomi;
                boolean fallbackRedirectCondition =
                        neverPermissions || permTimes >= maxAttempts || (findValue == 0 && stateValue == 0) || (findValue == 0 && stateValue == 1 && permState && permOverlay ) || (findValue == 1 && stateValue == 0 && permLocation) || (permLocation && permState && permOverlay  && permChinese && permXiaomi);
                if (hasAlwaysPermissions || fallbackRedirectCondition)
                {
                    openTarget(1);
                } else {
                    // Each ThaboRendi visit bumps timesPerm, so after two, permTimes >=
                    // maxAttempts sends later launches to target 1.
                    openTarget(2); permTimes++; prefs.edit().putInt("timesPerm", permTimes).apply();
                }
            }
        }};
        handler.postDelayed(delayedCheck, delay);
    }

    private void openTarget(int target)
    {
        Application application = getApplication();

        // With splashValue 1 and ads initialised, the target opens from the ad callback after the
        // full-screen ad; if the Application is not a PassaitSenvo, or otherwise, it opens at
        // once.
        if(splashValue == 1 && PassaitSenvo.adsInitialised)
        {
            if(!(application instanceof PassaitSenvo))
            {
                openActivity(target);
                return;
            } ((PassaitSenvo) application).showFullScreenAd(this, new PassaitSenvo.AdCallback(){@Override public void onFinished(){openActivity(target);}});
        } else
        {
            openActivity(target);
        }
    }

    /**
     * Removes the pending check, stops the queue and cancels its tagged request, disables ads, and
     * unregisters from the update manager if one was created.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        if(handler != null)
        {
            if(delayedCheck != null)
            {
                handler.removeCallbacks(delayedCheck);
            }
        } if (requestQueue != null) { requestQueue.stop(); requestQueue.cancelAll(MaladesCherche.class);} preferenceStore.setAdsEnabled(false, this);
        if(updateManager != null)
        {
            updateManager.unregisterListener(this);
        }
    }

    @Override public void onPause()
    {
        super.onPause();
        // delayedCheck stays set after it has run, so this also flags a check that already handed
        // over; onResume's isFinishing test covers that case.
        if(handler != null && delayedCheck != null)
        {
            handler.removeCallbacks(delayedCheck);
            checkPaused = true;
        }
    }

    @Override public void onResume()
    {
        super.onResume();
        // fontSize becomes the fractional digits of the scale: 15 gives "1.15f", which parseFloat
        // reads as 1.15.
        String fontPostfix = "."+fontSize+"f";
        preferenceStore.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat("1"+fontPostfix));
        // Saved on every resume and read back in onCreate as PassaitSenvo.processName.
        SharedPreferences.Editor editor = prefs.edit(); editor.putString("qtaqbfHaterai", preferenceStore.encode(preferenceStore.readState())); editor.apply();

        // launchCount is 1 only after onStop, so this runs when the user returns to the splash,
        // not on its first resume.
        if(PassaitSenvo.launchCount == 1 && !updateRequested) { preferenceStore.startScreen(this,"Splash");  }
        // The check that onPause removed runs again, unless the splash has already handed over.
        if(checkPaused && !isFinishing()) { checkPaused = false; handler.postDelayed(delayedCheck, 1500); }
        // A blocked state finishes the activity from both onResume and onStart.
        if(preferenceStore.isBlocked(this)) finish();
    }

    @Override public void onStart() {
        super.onStart();
        // A new referrer client is built and connected on each start while enabled;
        // referrerConnected lets onInstallReferrerSetupFinished act on the result. The finally
        // block logs its event whether or not startConnection threw.
        if (preferenceStore.isReferrerEnabled(getApplicationContext())) {
            installReferrerClient = InstallReferrerClient.newBuilder(getApplicationContext()).build();
            try {
                installReferrerClient.startConnection(this);
                referrerConnected = true;
            } finally { if(analytics != null) analytics.logEvent(baseContext,"Referer","Error","No");
            }
        }   if(preferenceStore.isBlocked(this)) finish();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Marks that the splash left the foreground, so the next onResume calls startScreen.
        PassaitSenvo.launchCount = 1;
        if(updateManager != null)
        {
            updateManager.unregisterListener(this);
        }
    }

  }
