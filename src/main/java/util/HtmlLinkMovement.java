package util;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * Makes the links in the reader's HTML commentary clickable.
 */
public class HtmlLinkMovement extends LinkMovementMethod {

    private static HtmlLinkMovement instance;

    public static MovementMethod getInstance() {
        if (instance == null)
            instance = new HtmlLinkMovement();
        return instance;
    }
}
