/*
 * Preference subclass that adds nothing of its own and exposes three standard constructors, so it
 * can be inflated from XML or created in code.
 */
package bible.ligne.audio.francais.courant.javelottattei;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class CreuserInstit extends Preference {
    public CreuserInstit(Context context) {
        super(context);
    }

    public CreuserInstit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CreuserInstit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
