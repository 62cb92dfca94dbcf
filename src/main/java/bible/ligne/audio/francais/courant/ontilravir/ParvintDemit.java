package bible.ligne.audio.francais.courant.ontilravir;

import android.content.Context;

import bible.ligne.audio.francais.courant.PassaitSenvo;
import helpers.AppUtils;

/**
 * Decides whether the ad networks may load: only while nothing has been bought. PassaitSenvo.premiumUser gates
 * AdMob and PassaitSenvo.rateDialogShown gates Facebook. Refreshed after a purchase.
 */
public class ParvintDemit {

    private static ParvintDemit instance;

    public static synchronized ParvintDemit getInstance() {
        if (instance == null) instance = new ParvintDemit();
        return instance;
    }

    public void initialize(Context context) {
        refresh(context);
    }

    public void refresh(Context context) {
        boolean adsAllowed = !AppUtils.instance.getPreferences(context).getBoolean("isPurchased", false);
        PassaitSenvo.premiumUser = adsAllowed;
        PassaitSenvo.rateDialogShown = adsAllowed;
    }
}
