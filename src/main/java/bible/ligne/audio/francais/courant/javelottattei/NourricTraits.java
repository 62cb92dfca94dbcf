/*
 * Read-only content provider that matches URI paths to BibleData queries and returns their
 * cursors. insert, update, delete and getType do nothing and return null or 0. Each query reloads
 * splitVerse from a string resource, which sets the boundary between the "books_old" and
 * "books_new" ranges.
 */
package bible.ligne.audio.francais.courant.javelottattei;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import bible.ligne.audio.francais.courant.PassaitSenvo;
import bible.ligne.audio.francais.courant.R;

import helpers.BibleData;

public class NourricTraits extends ContentProvider {
    public final String authority = "bible.ligne.audio.francais.courant";
    public final String baseUriString = "content://" + authority;

    public final Uri booksUri = Uri.parse(baseUriString + "/" + "books");
    public final Uri chaptersUri = Uri.parse(baseUriString + "/" + "chaps");
    public final Uri versesUri = Uri.parse(baseUriString + "/" + "vers");
    public final Uri favoritesUri = Uri.parse(baseUriString + "/" + "favs");
    public final Uri notesUri = Uri.parse(baseUriString + "/" + "nots");
    public final Uri highlightsUri = Uri.parse(baseUriString + "/" + "high");
    public final Uri booksOldUri = Uri.parse(baseUriString + "/" + "books_old");
    public final Uri booksNewUri = Uri.parse(baseUriString + "/" + "books_new");
    BibleData database;
    private static NourricTraits instance = null;

    /**
     * Creates one shared instance lazily; synchronized, so concurrent first calls still produce a
     * single object.
     */
    public static synchronized NourricTraits getInstance() {
        if (instance == null) {
            instance = new NourricTraits();
        }
        return instance;
    }

    /**
     * Static and rewritten by every query, so readers see the value from the latest query.
     */
    public static int splitVerse;
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public NourricTraits() {
        uriMatcher.addURI(authority, "books", 1);
        uriMatcher.addURI(authority, "chaps", 2);
        uriMatcher.addURI(authority, "vers", 3);
        uriMatcher.addURI(authority, "favs", 4);
        uriMatcher.addURI(authority, "nots", 5);
        // The codes do not follow path order: "high" is 8, while "books_old" and "books_new" are 6
        // and 7; query switches on these numbers.
        uriMatcher.addURI(authority, "high", 8);
        uriMatcher.addURI(authority, "books_old", 6);
        uriMatcher.addURI(authority, "books_new", 7);
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // Takes the shared BibleData for this provider's context; returning true reports that the
        // provider loaded.
        database = BibleData.getInstance(context);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Reports zero rows changed; nothing is written.
        return 0;
    }

    // The book id is passed in sortOrder and the chapter in selection
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {

        // Identify the incoming URI type
        int uriType = uriMatcher.match(uri);
        // Reads the resource through PassaitSenvo's static context, which is set in that class's
        // onCreate. A value that is not an integer throws here.
        splitVerse = Integer.parseInt(PassaitSenvo.getAppContext().getString(R.string.lorpheliEnnem));

        //Ensure database is open
        if (database != null && !database.isOpen()) database.open();

        // Stays null for an unmatched URI, which UriMatcher reports as NO_MATCH, and when no
        // database is available.
        Cursor resultCursor = null;
        if (database != null) {
            switch (uriType) {
                case 1:
                    // All books where the id is between 0 and 100
                    resultCursor = database.getBooks(0, 100);
                    break;

                case 2:
                    // Get chapters of the book
                    resultCursor = database.getChapters(Integer.parseInt(sortOrder));
                    break;

                case 3:
                    // Get the verses of the book and chapter
                    resultCursor = database.getVerses(Integer.parseInt(sortOrder), Integer.parseInt(selection));
                    break;

                case 4:
                    // Favorites
                    resultCursor = database.getFavorites();
                    break;

                case 5:
                    // Notes
                    resultCursor = database.getNotes();
                    break;

                case 8:
                    // Highlights
                    resultCursor = database.getHighlights();
                    break;

                case 7:
                    // Books after splitVerse up to 100
                    resultCursor = database.getBooks(splitVerse + 1, 100);
                    break;

                case 6:
                    // Books from 0 up to splitVerse
                    resultCursor = database.getBooks(0, splitVerse);
                    break;
            }
        }

        return resultCursor;
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored and no URI is returned.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Reports zero rows deleted.
        return 0;
    }
}
