/*
 * Inflates verse rows through SimpleCursorAdapter, which copies the cursor columns named in from
 * into the view ids in to. Each row's sub-views are found once, when the row is first inflated,
 * and cached in a ViewHolder tag for the code that binds it later.
 */
package adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import bible.ligne.audio.francais.courant.R;

/**
 * Adapter of the reader's verse rows. Each row is tagged with a ViewHolder; the reader fills the
 * heading, commentary, note and colours itself.
 */
public class VerseAdapter extends SimpleCursorAdapter {

    /**
     * One holder per inflated row. A field stays null when the row layout has no view with the
     * matching id.
     */
    public static class ViewHolder {
        public TextView number;
        public TextView text;
        public TextView heading;
        public TextView comment;
        public TextView note;
        public ImageView menuIcon;
        public ImageView shareIcon;
    }

    public VerseAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The base class inflates the layout passed to the constructor. Recycled rows never come
        // back through newView, so the tag set here is what every later bind reads.
        View view = super.newView(context, cursor, parent);
        ViewHolder holder = new ViewHolder();
        holder.number = view.findViewById(R.id.gdangerCompass);
        holder.text = view.findViewById(R.id.lsenivDabner);
        holder.heading = view.findViewById(R.id.row_heading);
        holder.comment = view.findViewById(R.id.row_comment);
        holder.note = view.findViewById(R.id.row_note);
        holder.menuIcon = view.findViewById(R.id.row_menu);
        holder.shareIcon = view.findViewById(R.id.row_share);
        view.setTag(holder);
        return view;
    }
}
