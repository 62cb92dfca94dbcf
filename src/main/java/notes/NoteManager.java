/*
 * Edits the user's note on one verse in a dialog pre-filled from BibleData.getNote. Both the save
 * and delete buttons write through setNote and then reopen the calling screen through showSource.
 * The source index picks that screen from SOURCES and must be 0 to 3, or the lookup throws
 * ArrayIndexOutOfBoundsException. The single shared instance holds the last dialog it showed, so
 * release can dismiss it.
 */
package notes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import bible.ligne.audio.francais.courant.R;
import bible.ligne.audio.francais.courant.letonnelesquel.ArpacscNobserv;
import bible.ligne.audio.francais.courant.letonnelesquel.LespacAucune;
import bible.ligne.audio.francais.courant.letonnelesquel.MechantDispers;
import bible.ligne.audio.francais.courant.letonnelesquel.RemplJathni;

import helpers.BibleData;

/**
 * The note editor for one verse. Saving or deleting brings the screen it was opened from back to
 * the front with the int extra "bxruqmBenja" (1 saved, 2 deleted), which its onNewIntent reads.
 */
public class NoteManager {

    public static final NoteManager instance = new NoteManager();

    // Screens by source: 0 reader, 1 favourites, 2 notes, 3 highlights
    private static final Class<?>[] SOURCES = {
            LespacAucune.class, ArpacscNobserv.class, RemplJathni.class, MechantDispers.class
    };

    /**
     * Only the most recently shown dialog is kept; if addNote runs twice, the earlier dialog is no
     * longer referenced here and release cannot dismiss it.
     */
    private AlertDialog dialog;

    public void addNote(final Context context, int verseId, final int source) {
        final BibleData database = BibleData.getInstance(context);
        final String id = String.valueOf(verseId);
        final EditText input = new EditText(context);
        input.setText(database.getNote(id));

        dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.menu_note)
                .setView(input)
                .setPositiveButton(R.string.time_set, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The text is trimmed, so input made only of spaces counts as empty.
                        // setNote then stores "" with an empty date, which removes the note, and
                        // result 2 (deleted) is sent instead of 1.
                        String text = input.getText().toString().trim();
                        database.setNote(id, text);
                        showSource(context, source, text.isEmpty() ? 2 : 1);
                    }
                })
                .setNeutralButton(R.string.note_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        database.setNote(id, "");
                        showSource(context, source, 2);
                    }
                })
                .setNegativeButton(R.string.time_cancel, null)
                .show();
    }

    private void showSource(Context context, int source, int result) {
        Intent intent = new Intent(context, SOURCES[source]);
        // With CLEAR_TOP and SINGLE_TOP, a running instance of the target screen is reused: the
        // activities above it are finished and the intent reaches its onNewIntent, so the extra is
        // not lost in a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("bxruqmBenja", result);
        context.startActivity(intent);
    }

    public void release() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
