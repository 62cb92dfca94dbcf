/*
 * Maps chapter cursor rows onto grid cells through SimpleCursorAdapter. Each new cell's number
 * view is cached in a ViewHolder tag, so binding code can reach it without another findViewById.
 */
package bible.ligne.audio.francais.courant.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import bible.ligne.audio.francais.courant.R;

/**
 * Grid adapter of a book's chapters. Each cell is tagged with a ViewHolder holding its chapter
 * number view.
 */
public class GridCursorAdapter extends SimpleCursorAdapter {

    public static class ViewHolder {
        public TextView textView;
    }

    public GridCursorAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        ViewHolder holder = new ViewHolder();
        // Null when the cell layout given to the constructor lacks this id.
        holder.textView = view.findViewById(R.id.afamillRefuge);
        view.setTag(holder);
        return view;
    }
}
