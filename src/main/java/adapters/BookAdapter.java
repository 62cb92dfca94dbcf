package adapters;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Grid adapter of the book list: binds the cursor columns in from to the view ids in to.
 */
public class BookAdapter extends SimpleCursorAdapter {

    /**
     * Listener type the home screen declares for the book cursor.
     */
    public interface CursorListener {
    }

    public BookAdapter(Context context, int layout, Cursor cursor, String[] from, int[] to, int flags) {
        super(context, layout, cursor, from, to, flags);
    }
}
