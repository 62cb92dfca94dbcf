package bible.ligne.audio.francais.courant.javelottattei;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A plain service; the toolbar service stops it when it starts.
 */
public class LamentFaism extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
