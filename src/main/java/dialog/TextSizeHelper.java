/*
 * Lets the user pick a text size on a 0 to 9 seek bar. On confirm it saves the size and restarts
 * the reader at the verse it was given. The caller passes the whole reading position because the
 * reader is rebuilt from those extras. One shared instance holds the open dialog so close can
 * dismiss it.
 */
package dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.letonnelesquel.LespacAucune;

import helpers.AppUtils;

/**
 * Text size dialog. The size is the "fontSize" preference (0-9, read as the scale "1.<size>");
 * the reader reads it in onCreate, so it is reopened at the same place after a change. The
 * settings screen passes source 7 and has nothing to reopen.
 */
public class TextSizeHelper {

    public static final TextSizeHelper instance = new TextSizeHelper();

    private AlertDialog dialog;

    public void show(final Context context, final int verse, final int book, final int chapter,
                     final int chapterCount, final String bookName, final int daily) {
        final SharedPreferences prefs = AppUtils.instance.getPreferences(context);
        final SeekBar seekBar = new SeekBar(context);
        // These padding values are raw pixels, not dp.
        seekBar.setPadding(60, 40, 60, 40);
        seekBar.setMax(9);
        // Starts at the saved size. When none is saved it starts at the resource default parsed as
        // an integer, and that parse throws if the string is not a number.
        seekBar.setProgress(prefs.getInt("fontSize", Integer.parseInt(context.getString(R.string.eeprouvDisan))));

        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.menu_text_size)
                .setView(seekBar)
                .setPositiveButton(R.string.time_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Saved before the source check, so the settings screen keeps the new size
                        // even though it returns right after.
                        prefs.edit().putInt("fontSize", seekBar.getProgress()).apply();
                        if (daily == 7)
                            return;
                        Intent intent = new Intent(context, LespacAucune.class);
                        intent.putExtra("Book", book);
                        intent.putExtra("Chap", chapter);
                        intent.putExtra("Ver", verse);
                        intent.putExtra("ChapQuant", chapterCount);
                        intent.putExtra("BookName", bookName);
                        intent.putExtra("Daily", daily);
                        intent.putExtra("bxruqmBenja", "Verse");
                        context.startActivity(intent);
                        // Finishing the current activity leaves a single reader on the back stack.
                        // A context that is not an activity only starts the new reader.
                        if (context instanceof Activity)
                            ((Activity) context).finish();
                    }
                })
                .setNegativeButton(R.string.time_cancel, null)
                .show();
    }

    public void close() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
