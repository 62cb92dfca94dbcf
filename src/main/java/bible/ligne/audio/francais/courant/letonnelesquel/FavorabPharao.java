/*
 * Runs a subscription screen that connects a Google Play billing library to a buy button and to a
 * link to the Play subscriptions page. onCreate reads preferences and builds the BillingProcessor.
 * The buy button subscribes only after onBillingInitialized has set billingReady and the network
 * and billing service are available. A valid purchase callback stores an encoded purchase record,
 * marks isPurchased and shows a dialog that relaunches the app and exits the process.
 */
package bible.ligne.audio.francais.courant.letonnelesquel;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import bible.ligne.audio.francais.courant.BaseActivity;
import bible.ligne.audio.francais.courant.PassaitSenvo;
import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.ontilravir.ParvintDemit;

import com.anjlab.android.iab.v3.PurchaseInfo;

import com.anjlab.android.iab.v3.BillingProcessor;

public class FavorabPharao extends BaseActivity implements BillingProcessor.IBillingHandler {

    /**
     * Static, so every instance shares it; each onCreate overwrites it from a string resource, and
     * both the subscribe call and the manage link read it.
     */
    private static String productId;
    private AppCompatActivity hostActivity;
    private BillingProcessor billingProcessor;
    /**
     * Set only by onBillingInitialized and never reset, so it stays true after onPause releases
     * the processor.
     */
    private boolean billingReady;
    private String userId;
    private int fontSize;

    /**
     * The dialog cannot be cancelled, so its button is the only way out; it is shown only while
     * hostActivity is set and not finishing.
     */
    private void showRestartDialog() {
        Dialog restartCaution = new Dialog(baseContext);
        restartCaution.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater layoutInflater = LayoutInflater.from(baseContext);
        LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.renda_parta, null);
        Button doneMessage = linearLayout.findViewById(R.id.kquartusMontrez);

        doneMessage.setOnClickListener(v1 -> {
            restartCaution.dismiss();
            // Schedule a relaunch of the app shortly after the process exits
            Intent mainActivity = new Intent(FavorabPharao.this, MaladesCherche.class);
            final PendingIntent pending;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 on, a PendingIntent must declare its mutability, so
                // FLAG_IMMUTABLE is added; FLAG_CANCEL_CURRENT replaces any earlier intent with
                // the same request code.
                pending = PendingIntent.getActivity(FavorabPharao.this, 3432456, mainActivity, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pending = PendingIntent.getActivity(FavorabPharao.this, 3432456, mainActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            }
            AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (manager != null) {
                // RTC fires about 100 ms from now by wall clock; if no AlarmManager is returned,
                // the process still exits but nothing relaunches it.
                manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pending);
            }
            System.exit(0);
        });

        restartCaution.setContentView(linearLayout);
        restartCaution.setCancelable(false);
        if (hostActivity != null && !hostActivity.isFinishing()) restartCaution.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lorsque_partir);
        PassaitSenvo.bootCount = 0;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        hostActivity = this;

        preferenceStore.applyWindowStyle(baseContext, getWindow());

        if (analytics != null)
            analytics.trackScreen(this, "Subscription");

        productId = baseContext.getResources().getString(R.string.grecutUrcp);
        final String billingKey = baseContext.getResources().getString(R.string.rseduisLodebar);
        boolean isPurchased = prefs.getBoolean("isPurchased", false);
        boolean isLaunchedBefore = (prefs.getInt("canbuy", 0) != 0);
        userId = preferenceStore.getUserId(baseContext);
        fontSize = prefs.getInt("fontSize", Integer.parseInt(baseContext.getString(R.string.eeprouvDisan)));

        prefs.edit().putInt("removeAds", 1).apply();

        billingProcessor = new BillingProcessor(baseContext.getApplicationContext(),
                "YOUR_GOOGLE_PLAY_LICENSE_KEY", billingKey, this);

        billingProcessor.initialize();

        Button purchaseButton = findViewById(R.id.buy);
        // Disabled when already purchased, or when canbuy is 0 or missing, since any nonzero
        // stored value counts as launched before.
        if (isPurchased || !isLaunchedBefore) purchaseButton.setEnabled(false);

        purchaseButton.setOnClickListener(v -> {
            // onPause nulls the processor and onResume does not rebuild it, so after a pause, taps
            // end here until onCreate runs again.
            if (billingProcessor == null) {
                return;
            }
            // If any check fails, including the connection and subscription-update checks below,
            // the tap is ignored without a message.
            if (preferenceStore.isNetworkAvailable(baseContext) && billingReady && BillingProcessor.isIabServiceAvailable(baseContext.getApplicationContext())) {
                if (billingProcessor.isConnected() && billingProcessor.isSubscriptionUpdateSupported()) {
                    billingProcessor.subscribe(hostActivity, productId);
                }
            }
        });

        TextView manageSubscriptions = findViewById(R.id.zdactionMettra);
        manageSubscriptions.setOnClickListener(v -> {
            if (preferenceStore.isNetworkAvailable(baseContext)) {
                String subscriptionURL = "https://play.google.com/store/account/subscriptions?sku=" + productId + "&package=" + baseContext.getPackageName();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(subscriptionURL)));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable PurchaseInfo details) {
        // The productId parameter hides the static field, so the record uses the id the library
        // reports; a null or invalid detail only logs an error and shows a toast.
        if (details != null && billingProcessor.isValidPurchaseInfo(details)) {
            long time = details.purchaseData.purchaseTime.getTime();
            String signatureBase64 = details.purchaseData.purchaseToken;
            String purchaseDate = String.valueOf(details.purchaseData.purchaseTime);
            String orderId = details.signature;
            String purchaseTime = String.valueOf(time);
            String developerPayload = details.purchaseData.orderId;
            String purchaseState = String.valueOf(details.purchaseData.purchaseState);
            int autoRenewing = details.purchaseData.autoRenewing ? 1 : 0;

            // Nine values are joined with '|' in this fixed order, and the whole string goes
            // through preferenceStore.encode before it is stored.
            String valuesInputed = userId + '|' + productId + '|' + signatureBase64 + '|' + purchaseDate + '|' + purchaseTime + '|' + orderId + '|' + developerPayload + '|' + purchaseState + '|' + autoRenewing;
            SharedPreferences.Editor editor = prefs.edit();
            String encryptedValuesInputed = preferenceStore.encode(valuesInputed);
            editor.putString("purchaseInfo", encryptedValuesInputed);
            editor.putBoolean("isPurchased", true);
            editor.apply();

            ParvintDemit.getInstance().refresh(baseContext);

            if (analytics != null)
                analytics.logEvent(baseContext, "Subscription", "Result", "Success");

            showRestartDialog();
        } else {
            if (analytics != null)
                analytics.logEvent(baseContext, "Subscription", "Result", "Error: Invalid market");
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.wlabordePareil), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int i, @Nullable Throwable throwable) {
        if (analytics != null)
            analytics.logEvent(baseContext, "Subscription", "Result", "Error: " + throwable);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.wlabordePareil), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBillingInitialized() {
        billingReady = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Turns the stored digits into a scale: fontSize 2 gives the text 1.2f and the value 1.2,
        // and 15 gives 1.15; parseFloat accepts the trailing f.
        float sFontSize = Float.parseFloat("1." + fontSize + "f");
        preferenceStore.applyFontScale(this, getResources().getConfiguration(), sFontSize);

        prefs.edit().putString("ExtraData", "").apply();
    }

    @Override
    public void onPause() {
        // Releasing and nulling here means onDestroy releases only if onPause never ran, and the
        // null check prevents a double release.
        if (billingProcessor != null) {
            billingProcessor.release();
            billingProcessor = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (billingProcessor != null) {
            billingProcessor.release();
            billingProcessor = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
