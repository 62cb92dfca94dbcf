// Stand-in for the Facebook sharing SDK: not the real SDK. No Facebook sign-in; sharing goes through Android's share chooser.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

/** show() hands the quote and the link to Android's share chooser (ACTION_SEND, text/plain). */
public class ShareDialog {
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(ShareLinkContent content) {
        StringBuilder text = new StringBuilder();
        if (content.getQuote() != null) {
            text.append(content.getQuote());
        }
        if (content.getContentUrl() != null) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(content.getContentUrl());
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        activity.startActivity(Intent.createChooser(send, null));
    }
}
