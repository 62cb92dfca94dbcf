/*
 * Shows a five-column grid dialog of a book's chapter numbers. Picking one dismisses the dialog,
 * stores that chapter as the book's last read and starts the reader at it. The single shared
 * instance keeps the open dialog so that close can also be called from outside.
 */
package dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import bible.ligne.audio.francais.courant.letonnelesquel.LespacAucune;

import helpers.AppUtils;

/**
 * The reader's chapter picker: a grid of the book's chapter numbers; a choice opens that chapter.
 */
public class ChapterPicker {

    public static final ChapterPicker instance = new ChapterPicker();

    private AlertDialog dialog;

    public void show(final Context context, final int book, final int chapterCount, final String bookName) {
        // Labels are 1-based: a chapterCount of 3 gives "1", "2", "3", and zero gives an empty
        // grid.
        String[] chapters = new String[chapterCount];
        for (int i = 0; i < chapterCount; i++)
            chapters[i] = String.valueOf(i + 1);

        GridView grid = new GridView(context);
        grid.setNumColumns(5);
        grid.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, chapters));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed before the reader starts, so the dialog is not left over the departing
                // screen.
                close();
                // Position 0 is chapter 1. The "last" + bookName entry is the same one the
                // reminder alarm reads back as the chapter to resume.
                AppUtils.instance.getPreferences(context).edit()
                        .putString("last" + bookName, String.valueOf(position + 1)).apply();
                Intent intent = new Intent(context, LespacAucune.class);
                intent.putExtra("Book", book);
                intent.putExtra("Chap", position + 1);
                intent.putExtra("ChapQuant", chapterCount);
                intent.putExtra("BookName", bookName);
                // Tags the reader launch with "Chap" under bxruqmBenja. The verse extra is left
                // out, unlike in verseIntent.
                intent.putExtra("bxruqmBenja", "Chap");
                context.startActivity(intent);
            }
        });

        dialog = new AlertDialog.Builder(context)
                .setTitle(bookName)
                .setView(grid)
                .show();
    }

    public void close() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
