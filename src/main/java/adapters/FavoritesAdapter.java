package adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import bible.ligne.audio.francais.courant.R;

/**
 * Adapter of the favourites, highlights and notes lists. Each row is tagged with a NoteHolder;
 * the screens fill the book name, commentary, note and colours themselves.
 */
public class FavoritesAdapter extends SimpleCursorAdapter {

    public static class NoteHolder {
        public TextView textView;
        public TextView numberView;
        public TextView chapterView;
        public TextView bookView;
        // commentary on the verse
        public TextView footnoteView;
        // the user's note
        public TextView note;
        public ImageView menuButton;
        public ImageView shareButton;
    }

    /**
     * listType: 0 favourites, 1 highlights, 2 notes (the rows are built the same way).
     */
    public FavoritesAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags, int listType) {
        super(context, layout, cursor, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        NoteHolder holder = new NoteHolder();
        holder.textView = view.findViewById(R.id.lsenivDabner);
        holder.numberView = view.findViewById(R.id.jlennemiCampees);
        holder.chapterView = view.findViewById(R.id.oappartiAppelle);
        holder.bookView = view.findViewById(R.id.row_book);
        holder.footnoteView = view.findViewById(R.id.row_comment);
        holder.note = view.findViewById(R.id.row_note);
        holder.menuButton = view.findViewById(R.id.row_menu);
        holder.shareButton = view.findViewById(R.id.row_share);
        view.setTag(holder);
        return view;
    }
}
