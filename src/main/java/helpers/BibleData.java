package helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import bible.ligne.audio.francais.courant.PassaitSenvo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The Bible database. It ships sample data only: the 66 book names with their chapter counts, and
 * a few placeholder verses per chapter generated when the database is created (no Bible text).
 * Books are numbered 1 to 66; every verse row's _id is the verse id used by marks, favourites and notes.
 */
public class BibleData extends SQLiteOpenHelper {

    private static final String DB_NAME = "bible.db";
    private static final int DB_VERSION = 1;

    private static final String[] BOOK_NAMES = {
            "Genèse", "Exode", "Lévitique", "Nombres", "Deutéronome", "Josué", "Juges", "Ruth",
            "1 Samuel", "2 Samuel", "1 Rois", "2 Rois", "1 Chroniques", "2 Chroniques", "Esdras",
            "Néhémie", "Esther", "Job", "Psaumes", "Proverbes", "Ecclésiaste", "Cantique des cantiques",
            "Ésaïe", "Jérémie", "Lamentations", "Ézéchiel", "Daniel", "Osée", "Joël", "Amos", "Abdias",
            "Jonas", "Michée", "Nahum", "Habacuc", "Sophonie", "Aggée", "Zacharie", "Malachie",
            "Matthieu", "Marc", "Luc", "Jean", "Actes", "Romains", "1 Corinthiens", "2 Corinthiens",
            "Galates", "Éphésiens", "Philippiens", "Colossiens", "1 Thessaloniciens",
            "2 Thessaloniciens", "1 Timothée", "2 Timothée", "Tite", "Philémon", "Hébreux", "Jacques",
            "1 Pierre", "2 Pierre", "1 Jean", "2 Jean", "3 Jean", "Jude", "Apocalypse"};

    private static final int[] CHAPTER_COUNTS = {
            50, 40, 27, 36, 34, 24, 21, 4, 31, 24, 22, 25, 29, 36, 10, 13, 10, 42, 150, 31, 12, 8,
            66, 52, 5, 48, 12, 14, 4, 9, 1, 4, 7, 3, 3, 3, 2, 14, 3,
            28, 16, 24, 21, 28, 16, 16, 13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1, 22};

    // Columns of the verse lists (reader, favourites, highlights)
    private static final String VERSE_COLUMNS = "_id, libro, capitulo, numero, texto, mark, bis";

    private static BibleData instance;
    private final Context context;
    private SQLiteDatabase db;

    public static synchronized BibleData getInstance(Context context) {
        if (instance == null) {
            instance = new BibleData(context.getApplicationContext());
        }
        return instance;
    }

    private BibleData(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE books (_id INTEGER PRIMARY KEY, nombre TEXT, capitulos INTEGER)");
        db.execSQL("CREATE TABLE verses (_id INTEGER PRIMARY KEY AUTOINCREMENT, libro INTEGER, capitulo INTEGER,"
                + " numero INTEGER, texto TEXT, mark INTEGER DEFAULT 0, bis INTEGER DEFAULT 0,"
                + " fav INTEGER DEFAULT 0, notas TEXT DEFAULT '', date TEXT DEFAULT '')");
        db.execSQL("CREATE INDEX verses_chapter ON verses (libro, capitulo)");
        db.execSQL("CREATE TABLE headings (libro INTEGER, capitulo INTEGER, numero INTEGER, texto TEXT)");
        db.execSQL("CREATE TABLE commentary (libro INTEGER, capitulo INTEGER, numero INTEGER, texto TEXT)");

        // Sample data: 3 to 5 generated placeholder verses per chapter, one heading and one comment
        db.beginTransaction();
        try {
            SQLiteStatement book = db.compileStatement("INSERT INTO books (_id, nombre, capitulos) VALUES (?, ?, ?)");
            SQLiteStatement verse = db.compileStatement("INSERT INTO verses (libro, capitulo, numero, texto) VALUES (?, ?, ?, ?)");
            SQLiteStatement heading = db.compileStatement("INSERT INTO headings (libro, capitulo, numero, texto) VALUES (?, ?, 1, ?)");
            SQLiteStatement comment = db.compileStatement("INSERT INTO commentary (libro, capitulo, numero, texto) VALUES (?, ?, 2, ?)");
            for (int b = 1; b <= BOOK_NAMES.length; b++) {
                String name = BOOK_NAMES[b - 1];
                book.bindLong(1, b);
                book.bindString(2, name);
                book.bindLong(3, CHAPTER_COUNTS[b - 1]);
                book.executeInsert();
                for (int c = 1; c <= CHAPTER_COUNTS[b - 1]; c++) {
                    int verses = 3 + (b + c) % 3;
                    for (int v = 1; v <= verses; v++) {
                        verse.bindLong(1, b);
                        verse.bindLong(2, c);
                        verse.bindLong(3, v);
                        verse.bindString(4, "Verset " + v + " du chapitre " + c + " de " + name + " : texte d'exemple.");
                        verse.executeInsert();
                    }
                    heading.bindLong(1, b);
                    heading.bindLong(2, c);
                    heading.bindString(3, name + ", chapitre " + c);
                    heading.executeInsert();
                    comment.bindLong(1, b);
                    comment.bindLong(2, c);
                    comment.bindString(3, "Commentaire d'exemple sur " + name + " " + c + ":2.");
                    comment.executeInsert();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Creates or opens the database, stores the number of books and reports the app ready to start.
     */
    public void prepare() {
        open();
        context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE).edit()
                .putInt("bookTotal", (int) DatabaseUtils.queryNumEntries(db, "books")).apply();
        PassaitSenvo.startupReady = true;
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    public void open() {
        db = getWritableDatabase();
    }

    private SQLiteDatabase db() {
        if (!isOpen()) open();
        return db;
    }

    private String queryString(String sql, String... args) {
        Cursor cursor = db().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    // Books whose id lies between from and to (both included)
    public Cursor getBooks(int from, int to) {
        return db().rawQuery("SELECT _id, nombre, capitulos FROM books WHERE _id BETWEEN ? AND ? ORDER BY _id",
                new String[]{String.valueOf(from), String.valueOf(to)});
    }

    // One row per chapter of the book: _id (its first verse) and capitulo
    public Cursor getChapters(int book) {
        return db().rawQuery("SELECT MIN(_id) AS _id, capitulo FROM verses WHERE libro = ? GROUP BY capitulo ORDER BY capitulo",
                new String[]{String.valueOf(book)});
    }

    public Cursor getVerses(int book, int chapter) {
        return db().rawQuery("SELECT " + VERSE_COLUMNS + " FROM verses WHERE libro = ? AND capitulo = ? ORDER BY numero",
                new String[]{String.valueOf(book), String.valueOf(chapter)});
    }

    public Cursor searchVerses(int book, int chapter, String text) {
        return db().rawQuery("SELECT " + VERSE_COLUMNS + " FROM verses WHERE libro = ? AND capitulo = ? AND texto LIKE ? ORDER BY numero",
                new String[]{String.valueOf(book), String.valueOf(chapter), "%" + text + "%"});
    }

    public Cursor getFavorites() {
        return db().rawQuery("SELECT " + VERSE_COLUMNS + " FROM verses WHERE fav = 1 ORDER BY _id", null);
    }

    public Cursor getHighlights() {
        return db().rawQuery("SELECT " + VERSE_COLUMNS + " FROM verses WHERE mark != 0 ORDER BY _id", null);
    }

    // Verses with a note; _id is the verse id
    public Cursor getNotes() {
        return db().rawQuery("SELECT " + VERSE_COLUMNS + ", notas, date FROM verses WHERE notas != '' ORDER BY date DESC", null);
    }

    // One random verse: _id, libro, capitulo, numero, texto, nombre
    public Cursor getRandomVerse() {
        return db().rawQuery("SELECT v._id, v.libro, v.capitulo, v.numero, v.texto, b.nombre FROM verses v"
                + " JOIN books b ON b._id = v.libro ORDER BY RANDOM() LIMIT 1", null);
    }

    // A random verse as [verse number, book id, chapter, book name, verse text]; empty if none
    public ArrayList<String> getVerseInfo() {
        ArrayList<String> list = new ArrayList<>();
        Cursor cursor = getRandomVerse();
        try {
            if (cursor.moveToFirst()) {
                list.add(cursor.getString(cursor.getColumnIndexOrThrow("numero")));
                list.add(cursor.getString(cursor.getColumnIndexOrThrow("libro")));
                list.add(cursor.getString(cursor.getColumnIndexOrThrow("capitulo")));
                list.add(cursor.getString(cursor.getColumnIndexOrThrow("nombre")));
                list.add(cursor.getString(cursor.getColumnIndexOrThrow("texto")));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public String getBookName(int book) {
        return queryString("SELECT nombre FROM books WHERE _id = ?", String.valueOf(book));
    }

    public int getChapterCount(int book) {
        String count = queryString("SELECT capitulos FROM books WHERE _id = ?", String.valueOf(book));
        return count == null ? 0 : Integer.parseInt(count);
    }

    // The commentary, heading and note lookups are keyed by the book id itself
    public int getBookIndex(int book) {
        return book;
    }

    // Heading shown above the verse, or null
    public String getCommentary(int book, int chapter, int verse) {
        return queryString("SELECT texto FROM headings WHERE libro = ? AND capitulo = ? AND numero = ?",
                String.valueOf(book), String.valueOf(chapter), String.valueOf(verse));
    }

    // Commentary (HTML) on the verse, or null
    public String getHtmlNote(int book, int chapter, int verse) {
        return queryString("SELECT texto FROM commentary WHERE libro = ? AND capitulo = ? AND numero = ?",
                String.valueOf(book), String.valueOf(chapter), String.valueOf(verse));
    }

    // The user's note on the verse as "text|date", or null
    public String getVerseNote(int book, int chapter, int verse) {
        return queryString("SELECT notas || '|' || date FROM verses WHERE libro = ? AND capitulo = ? AND numero = ? AND notas != ''",
                String.valueOf(book), String.valueOf(chapter), String.valueOf(verse));
    }

    // The user's note on the verse, "" if none
    public String getNote(String verseId) {
        String note = queryString("SELECT notas FROM verses WHERE _id = ?", verseId);
        return note == null ? "" : note;
    }

    // Saves the user's note with today's date; an empty text removes it
    public boolean setNote(String verseId, String text) {
        ContentValues values = new ContentValues();
        values.put("notas", text);
        values.put("date", text.isEmpty() ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.FRANCE).format(new Date()));
        return db().update("verses", values, "_id = ?", new String[]{verseId}) > 0;
    }

    // Toggles the verse's favourite state and returns the new state
    public boolean toggleFavorite(String verseId) {
        db().execSQL("UPDATE verses SET fav = 1 - fav WHERE _id = ?", new Object[]{verseId});
        return isFavorite(verseId);
    }

    // Whether the verse is a favourite
    public boolean isFavorite(String verseId) {
        return "1".equals(queryString("SELECT fav FROM verses WHERE _id = ?", verseId));
    }

    // Sets the verse's colour mark (0 clears it)
    public boolean setMark(String verseId, int mark) {
        ContentValues values = new ContentValues();
        values.put("mark", mark);
        return db().update("verses", values, "_id = ?", new String[]{verseId}) > 0;
    }
}
