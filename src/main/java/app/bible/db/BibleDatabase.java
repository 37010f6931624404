/*
 * Wraps a SQLite file of Bible text: books in libros, verses in versiculos, plus notes, blessing
 * rows, subheadings and commentary. getInstance keeps a single instance, and prepareDatabase
 * either marks it ready at once or runs SetupTask to copy the bundled bible.db from assets or
 * import blessing rows, then sets the ready flags. The shared handle db is opened and closed by
 * reference counting in openDatabase and releaseDatabase. Name and number lookups cache their
 * answers in SharedPreferences under a prefix plus the argument, and open the database only on a
 * cache miss. Many other methods use db directly, so the caller must have opened it first.
 */
package app.bible.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import biblia.SAGRADA.LibacaSegui;
import biblia.SAGRADA.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Extends SQLiteOpenHelper, but onCreate and onUpgrade do nothing; the methods here open the file
 * by path with SQLiteDatabase.openDatabase instead.
 */
public class BibleDatabase extends SQLiteOpenHelper {

	private final TextHelper textHelper = TextHelper.INSTANCE;
	private final Logger logger = Logger.INSTANCE;
	/**
	 * The shared handle: null until the first successful openDatabase, closed by releaseDatabase
	 * when the count reaches zero, or by close().
	 */
	private SQLiteDatabase db;
	private SharedPreferences preferences;
	private Context context;
	private static BibleDatabase instance = null;
	/**
	 * Mirrors the "isUpgraded" preference; getRandomBlessing and importBlessData read it again
	 * because SetupTask may write the preference after construction.
	 */
	private boolean upgraded;
	/**
	 * Counts openDatabase calls not yet matched by releaseDatabase. The file opens on 0→1 and
	 * closes on 1→0, so open, open, release leaves the count at 1 with db still open.
	 */
	private AtomicInteger openCount = new AtomicInteger();

	public BibleDatabase(Context context) {
		// Version 1 goes to the helper, but with empty onCreate and onUpgrade the helper never
		// builds or migrates a schema.
		super(context, "bible.db", null, 1);

		this.context = context;

		preferences = textHelper.getPreferences(context);

        upgraded = preferences.getBoolean("isUpgraded", false);
        // Falls back to "DEFAULT" when the preference is absent; this static value is passed to
        // every decodeText call below.
        LibacaSegui.language = preferences.getString("mfideliVoltou", "DEFAULT");

		// Android makes the app's databases folder when its path is asked for.
		context.getDatabasePath("bible.db");
	}

    /**
     * Returns true only when the file exists as a regular file and opens read-write without an
     * SQLiteException. As a side effect it sets the locale and version 1 on the file, and it
     * closes the handle before returning.
     */
    private boolean isDatabaseOpenable() {
        SQLiteDatabase database = null;
        try
        {
            // The existence check comes first, so a missing file returns false without an open
            // attempt.
            File f = new File("data/data/biblia.SAGRADA/databases/bible.db");
            if(!f.exists() || f.isDirectory()){
                return false;
            }
            database = SQLiteDatabase.openDatabase("data/data/biblia.SAGRADA/databases/bible.db",null,SQLiteDatabase.OPEN_READWRITE);
            database.setLocale(Locale.getDefault());
            database.setLockingEnabled(true);
            database.setVersion(1);
        }
        catch (SQLiteException e){
            logger.error(context, "DB Helper", "Db exists?", "Error: " + e);
        }
        if(database != null){
            database.close();
        }
        // database stays null only when opening threw, so this reports whether the open succeeded.
        return database != null;
    }

	/**
	 * Synchronized so that two first calls cannot build two instances. The Context of the first
	 * caller is kept, and the contexts of later callers are ignored.
	 */
	public static synchronized BibleDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new BibleDatabase(context);
		}

		return instance;
	}

    /**
     * Reads the whole stream as UTF-8 through a 2048-char buffer; the input stream is closed in
     * finally even when reading fails.
     */
    private static String readStream(InputStream is) throws IOException {
        StringWriter writer = new StringWriter();
        char[] buffer = new char[2048];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } finally {
            is.close();
        }

        return writer.toString();
    }

    /**
     * Maps a libros _id to its book_number, cached under "carrancaRecomp_" plus the id. A stored 0
     * reads the same as no entry, so a missing row is queried again on every call. With book 3,
     * the first call queries and stores the value, and the second returns it without touching db.
     */
    public int getBookNumber(int book) {
        int result = preferences.getInt("carrancaRecomp_"+book, 0);
        if (result == 0 && (db == null || !db.isOpen()))
        {
            // The handle opened here is not released in this method, so it stays open for later
            // methods that use db directly.
            openDatabase();
        }
        if (result == 0 && db != null && db.isOpen())
        {
            Cursor cursor = db.rawQuery("SELECT book_number FROM libros WHERE _id = " + book, null);
            if (cursor != null)
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                    preferences.edit().putInt("carrancaRecomp_" + book,
                            result).apply();
                }

            if (cursor != null)
                cursor.close();
        }

        return result;
    }

	/**
	 * Returns five strings for one verse (number, book id, chapter, book name, decoded text), or
	 * an empty list. Ordering by sent and then RANDOM() picks at random among the least-sent rows.
	 * With sent counts 0, 0 and 1, one of the two 0 rows is chosen; it then becomes 1, so the
	 * other 0 row comes next.
	 */
	public ArrayList<String> getRandomBlessing() {
		ArrayList<String> result = new ArrayList<>();

        upgraded = preferences.getBoolean("isUpgraded", false);
        if (db != null) {
            if (upgraded && tableExists(db, "bless")) {
                try {
                    Cursor verseCursor = null;
                    Cursor cursor = db.rawQuery(
                            "SELECT * FROM bless ORDER BY sent ASC, RANDOM() ASC LIMIT 1", null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            // bless columns are read by position: 0 id, 1 book number, 2 chapter,
                            // 3 verse, 4 sent. The book number goes through getVerseCursor, which
                            // maps it to a libros _id with getBookId.
                            verseCursor = getVerseCursor(cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));
                            if (verseCursor != null) {
                                if (verseCursor.moveToFirst())
                                    while (!verseCursor.isAfterLast()) {
                                        result.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("numero")));
                                        result.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("libro")));
                                        result.add(verseCursor.getString(verseCursor.getColumnIndexOrThrow("capitulo")));
                                        result.add(getBookName(verseCursor.getInt(verseCursor.getColumnIndexOrThrow("libro"))));
                                        result.add(textHelper.decodeText(verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto")), LibacaSegui.language));

                                        ContentValues values = new ContentValues();
                                        // Raising sent pushes this row behind the others that have
                                        // not been sent as often, which makes the blessings
                                        // rotate.
                                        values.put("sent", cursor.getInt(4) + 1);
                                        String[] selectionArgs = {String.valueOf(cursor.getInt(0))};
                                        try {
                                            db.beginTransaction();
                                            db.update("bless", values, "id=?", selectionArgs);
                                            db.setTransactionSuccessful();
                                        } finally {
                                            db.endTransaction();
                                        }
                                        // Only the first matching verse row is used.
                                        break;
                                    }
                            }
                        }

                    }

                    if (verseCursor != null)
                        verseCursor.close();
                    if (cursor != null)
                        cursor.close();
                }
                catch (IllegalArgumentException e){
                    e.printStackTrace();
                }

                if (result.isEmpty()) {
                    // LibacaSegui.retryCount is static and only incremented here, so the recursive
                    // retries for empty results stop once it reaches 10, counted over all calls.
                    LibacaSegui.retryCount++;
                    if (LibacaSegui.retryCount < 10) {
                        result = getRandomBlessing();
                    }
                }

			} else if (!tableExists(db, "bless")) {
                importBlessData();
			}
		}

		return result;
	}

    /**
     * Runs only while isUpgraded is false. It creates bless and runs assets/bless.sql inside one
     * transaction, then marks itself done.
     */
    private void importBlessData() {
        upgraded = preferences.getBoolean("isUpgraded", false);
        if (!upgraded) {
            try {
                // Paired with the releaseDatabase in finally, so the open count returns to where
                // it was.
                openDatabase();
                db.beginTransactionNonExclusive();
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS " +
                                "bless (" +
                                "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                                "book int(11) NOT NULL, chapter int(11) NOT NULL, verse TEXT NOT NULL, sent int(4) NOT NULL" +
                                ");"
                );

                String result = readStream(context.getResources().getAssets().open("bless.sql"));

                // Each line of bless.sql must be one complete statement, because execSQL runs a
                // single statement per call.
                Scanner scanner = new Scanner(result);
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    db.execSQL(line);
                }
                scanner.close();
            } catch (IOException e) {
                logger.error(context, "DB Helper", "Add update", "Error: " + e);
                e.printStackTrace();
            } finally {
                // The finally block also runs after an IOException, so the created table is
                // committed and isUpgraded becomes true whether or not every line ran.
                db.setTransactionSuccessful();
                db.endTransaction();
                releaseDatabase();
                preferences.edit().putBoolean("isUpgraded", true).apply();
            }

        }
    }

    /**
     * The fast path needs both an openable file and the isUpgraded flag. Otherwise SetupTask does
     * the work and sets the same two ready flags in onPostExecute.
     */
    public void prepareDatabase() {
        if (isDatabaseOpenable() && upgraded) {
            preferences.edit().putBoolean("wmordacaImagens", true).apply();
            LibacaSegui.imagesReady = true;
        } else {
            new SetupTask(this).execute();
        }
    }

    /**
     * Overwrites the database file with the bytes of the bundled asset.
     */
    private void copyDatabaseFromAssets() {
		//  file path + name of our database which is stored in databases folder
        // This is our database, located in assets folder.
		try {
            InputStream myInput = context.getAssets().open("bible.db");

            String outFileName = "data/data/biblia.SAGRADA/databases/bible.db";

            OutputStream myOutput = new FileOutputStream(outFileName);

            // transfer byte to inputfile to outputfile
            byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

            // Close the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();

		}
		catch (IOException e) {
            logger.error(context, "DB Helper", "Copy db file", "Error: " + e);
			// Rethrown as an Error, so it propagates out of SetupTask.doInBackground instead of
			// being logged and ignored.
			throw new Error("Problem copying database from resource file: " + e.getMessage());
		}
	}

    /**
     * Looks the name up in sqlite_master on the handle passed in, not on the field; any matching
     * row gives true.
     */
    public boolean tableExists(SQLiteDatabase db, String tableName) {
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '"+tableName+"'", null);
        if(cursor!=null) {
            int result = cursor.getCount();
            if(result>0) {
                cursor.close();
                return true;
            }
        }
        if (cursor != null)
            cursor.close();
        return false;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
		// Ignore this, all updates are handled in prepareDatabase method
	}

    /**
     * Only the call that raises the count to 1 opens the file, in WAL journal mode. If that open
     * throws, the count stays raised and db keeps its old value. Later calls then make no new
     * attempt until releases bring the count back to 0.
     */
    public void openDatabase(){
        if(openCount.incrementAndGet() == 1 ) {
            try {
                db = SQLiteDatabase.openDatabase("data/data/biblia.SAGRADA/databases/bible.db", null, SQLiteDatabase.OPEN_READWRITE);
                db.execSQL("PRAGMA journal_mode=WAL;");
            } catch (SQLiteException e) {
                logger.error(context, "DB Helper", "Open db", "Error: " + e);
            }
        }
    }

    public void releaseDatabase(){
        // Closes only when the last outstanding open is released.
        if(openCount.decrementAndGet() == 0 ){
            if(db != null){
                db.close();
            }
        }
	}

	@Override
	public synchronized void close() {
		if (db != null) db.close();
		super.close();
	}

	/**
	 * Does not open the database: it returns 0 unless db was set by an earlier openDatabase, as
	 * SetupTask does around this call.
	 */
	public int getBookCount() {
        int bookCount = 0;
        if (db != null) {

            Cursor cursor = db.rawQuery("SELECT count(DISTINCT _id) FROM libros", null);
            if (cursor != null)
                if (cursor.moveToFirst())
                    bookCount = cursor.getInt(0);

            if (cursor != null)
                cursor.close();
        }

		return bookCount;
	}

	/**
	 * Counts the distinct chapters of a book, cached under "xescondeEjvus_" plus the book. The
	 * same zero-means-uncached rule applies as in getBookNumber.
	 */
	public int getChapterCount(int book) {
		int result = preferences.getInt("xescondeEjvus_"+book, 0);
        if (result == 0 && (db == null || !db.isOpen()))
        {
            openDatabase();
        }
        if (result == 0 && db != null && db.isOpen())
        {
            Cursor cursor = db.rawQuery(
                    "SELECT count(DISTINCT capitulo) FROM versiculos WHERE libro = " + book, null);
            if (cursor != null)
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                    preferences.edit().putInt("xescondeEjvus_" + book,
                            result).apply();
                }

            if (cursor != null)
                cursor.close();
        }

        return result;
	}

	/**
	 * BETWEEN is inclusive, so min 1 and max 39 gives ids 1 through 39. Returns null if the
	 * database could not be opened. Otherwise the cursor sits on its first row, and the caller
	 * must close it.
	 */
	public Cursor getBooksInRange(int min, int max) {
		String[] columns = new String[]{"_id", "nombre"};

        Cursor cursor = null;
        if (db == null || !db.isOpen()) {
            openDatabase();
        }
        if (db != null && db.isOpen()) {
            cursor = db.query(
                    "libros", columns, "_id BETWEEN " + min + " AND " + max,
                    null, null, null, null);
            if (cursor != null)
                cursor.moveToFirst();
        }

		return cursor;
	}

    /**
     * The reverse of getBookNumber, from book_number to a libros _id, cached under
     * "jenfermTrabal_" plus the number. It returns 0 when no book has that number.
     */
    public int getBookId(int number) {
        int result = preferences.getInt("jenfermTrabal_"+number, 0);
        if (result == 0 && (db == null || !db.isOpen()))
        {
            openDatabase();
        }
        if (result == 0 && db != null && db.isOpen()) {
            Cursor cursor = db.rawQuery("SELECT _id FROM libros WHERE book_number = " + number, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getInt(0);
                    preferences.edit().putInt("jenfermTrabal_"+number, result).apply();
                }
            }

            if (cursor != null)
                cursor.close();
        }

        return result;
    }

	/**
	 * Grouping by capitulo gives one row per chapter; the _id in each row belongs to one of that
	 * chapter's verses. Requires db to be open already.
	 */
	public Cursor getChapters(int book) {
		String[] columns = new String[]{"_id", "capitulo"};

		Cursor cursor = db.query("versiculos",
				columns, "libro = " + book, null, "capitulo", null, null, null);

		if (cursor != null)
			cursor.moveToFirst();

		return cursor;
	}

    /**
     * Takes a book_number, not a libros _id; getBookId converts it before the query.
     */
    public Cursor getVerseCursor(int bookNumber, int chapter, int verse){
        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};
        String select = "libro = " + getBookId(bookNumber) + " AND capitulo = "+ chapter + " AND numero = " + verse;
        Cursor cursor = db.query("versiculos", columns, select, null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        return cursor;
    }

	/**
	 * bookId is a libros _id. Rows are copied into a MatrixCursor with texto decoded, and the
	 * database cursor is closed, so the result does not depend on db staying open.
	 */
	public Cursor getVerses(int bookId, int chap) {

		preferences = textHelper.getPreferences(context);

        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        Cursor cursor = null;
        String[] columns = new String[]{"_id",  "numero","capitulo", "libro", "texto", "bis", "mark"};

        cursor = db.query("versiculos", columns, "libro = " + bookId +
                " AND capitulo = " + chap, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String text = textHelper.decodeText(cursor.getString(cursor.getColumnIndexOrThrow("texto")), LibacaSegui.language);

                int _id =  cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int number = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int chapter = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int book = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));
                matrixCursor.addRow(new Object[]{_id, number, chapter, book, text, bis, mark});

                cursor.moveToNext();
            }

            cursor.close();
        }

        return matrixCursor;
	}

    /**
     * Returns "text|date|_id" from the first notas row for the verse, such as "note text|stored
     * time|7", or null when there is none.
     */
    public String getNote(int book, int chapter, int verse) {
        String result = null;

        Cursor cursor = db.rawQuery("SELECT _id,text,date FROM notas WHERE book_number = " + book +
                " AND chapter = " + chapter +
                " AND verse = " + verse, null);
        if (cursor != null)
            if (cursor.moveToFirst())
                result = cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getString(0);

        if (cursor != null)
            cursor.close();

        return result;
    }

    /**
     * Returns 0 when the verse has no note; saveNote relies on this 0 to choose insert over
     * update.
     */
    public int getNoteId(int book, int chapter, int verse) {
        int result = 0;

        Cursor cursor = db.rawQuery("SELECT _id FROM notas WHERE book_number = " + book +
                " AND chapter = " + chapter +
                " AND verse = " + verse, null);
        if (cursor != null)
            if (cursor.moveToFirst())
                result = cursor.getInt(0);

        if (cursor != null)
            cursor.close();

        return result;
    }

    /**
     * Keeps at most one note per verse through this path. An existing row is updated in place with
     * new text and a fresh timestamp, and otherwise a row is inserted.
     */
    public void saveNote(int book, int chapter, int verse, String note) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();

        int id = getNoteId(book, chapter, verse);

        final ContentValues values = new ContentValues();
        values.put("book_number", book);
        values.put("chapter", chapter);
        values.put("verse", verse);
        values.put("text", note);
        values.put("date", dateFormat.format(date));

        if (id == 0) {
            try {
                db.beginTransaction();
                db.insert("notas", null, values);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            try {
                db.beginTransaction();
                db.update("notas", values, "_id = " + id, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    public void deleteNote(int id) {
        try {
            db.beginTransaction();
            db.delete("notas", "_id = " + id, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds one row per note, in notas _id order, from its verse's columns plus the note text and
     * date. Unlike getVerses, texto is left as stored here, not decoded.
     */
    public Cursor getAllNotes() {
        Cursor cursor = null;
        Cursor verseCursor = null;

        MatrixCursor matrixCursor = new MatrixCursor(
                new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark", "notas", "date"});

        String[] columns = new String[]{"_id", "book_number", "chapter", "verse", "text", "date"};

        cursor = db.query("notas", columns, null, null, null, null, "_id");

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // One verse cursor is reused, so the previous one is closed before the next
                // lookup, and the last one is closed after the loop.
                if (verseCursor != null) verseCursor.close();
                verseCursor = this.getVerseCursor(
                        cursor.getInt(cursor.getColumnIndexOrThrow("book_number")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("chapter")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("verse")));


                // Reads the verse columns directly, relying on getVerseCursor having already moved
                // to the verse that the note points at.
                int _id = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("_id"));
                int number = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("numero"));
                int chapter = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("capitulo"));
                int book = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("libro"));
                String text = verseCursor.getString(verseCursor.getColumnIndexOrThrow("texto"));
                int bis = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("bis"));
                int mark = verseCursor.getInt(verseCursor.getColumnIndexOrThrow("mark"));
                // The formatted date is wrapped in parentheses for display.
                String date = "(" + textHelper.formatDate(cursor.getString(cursor.getColumnIndexOrThrow("date"))) + ")";

                matrixCursor.addRow(new Object[]{
                        _id, number, chapter, book, text, bis, mark,
                        cursor.getString(cursor.getColumnIndexOrThrow("text")),
                        date
                });

                cursor.moveToNext();
            }

            cursor.close();
        }
        if(verseCursor != null){
            verseCursor.close();
        }

        return matrixCursor;
    }

    /**
     * Looks a verse up by its versiculos _id; unlike the other verse cursors it has no mark
     * column.
     */
    public Cursor getVerse(int _id) {
        Cursor cursor = null;

        String[] columns = new String[]{"_id", "numero","capitulo", "libro", "texto", "bis"};
        cursor = db.query("versiculos", columns, "_id = " + _id, null, null, null, null);

        if (cursor != null) cursor.moveToFirst();

        return cursor;
    }

	/**
	 * bis is compared as the string "1"; a missing row gives false.
	 */
	public boolean isHighlighted(String id) {
		Cursor cursor = db.query("versiculos", 
				new String[]{"bis"}, "_id = ?", new String[]{id}, null, null, null);
		boolean result = cursor != null &&
                cursor.moveToFirst() && cursor.getString(0).equals("1");
		
		if (cursor != null) cursor.close();
		
		return result;
	}
	
	public boolean isMarked(String id) {
		String[] columns = new String[]{"mark"};
		Cursor cursor = db.query("versiculos", columns, "_id = ?", 
				new String[]{id}, null, null, null);
		// Any stored mark but 0 counts as marked, as in getMarkedVerses.
		boolean result = cursor != null &&
                cursor.moveToFirst() && cursor.getInt(0) != 0;
		
		if (cursor != null) cursor.close();
		
		return result;
	}

    /**
     * Returns the decoded book name for a libros _id, cached under "snenhumaJesurum_" plus the id.
     * Because decoding happens before caching, the stored name keeps the LibacaSegui.language in
     * use at the first lookup.
     */
    public String getBookName(int bookId) {
        String name = preferences.getString("snenhumaJesurum_"+bookId, null);

            if (name == null && (db == null || !db.isOpen()))
            {
                openDatabase();
            }
            if (name == null && db != null && db.isOpen()) {
                Cursor cursor = db.rawQuery("SELECT nombre FROM libros WHERE _id = " + bookId, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        name = textHelper.decodeText(cursor.getString(0), LibacaSegui.language);
                        preferences.edit().putString("snenhumaJesurum_" + bookId,
                                name).apply();
                    }
                }

                if (cursor != null)
                    cursor.close();
            }

        return name;
    }

    /**
     * Does the same as getBookName but matches on book_number and caches under "vlevedFesti_" plus
     * the number.
     */
    public String getBookNameByNumber(int book) {
        String name = preferences.getString("vlevedFesti_"+book, null);
        if (name == null && (db == null || !db.isOpen()))
        {
            openDatabase();
        }
        if (name == null && db != null && db.isOpen()) {
            Cursor cursor = db.rawQuery("SELECT nombre FROM libros WHERE book_number = " + book, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = textHelper.decodeText(cursor.getString(0), LibacaSegui.language);
                    preferences.edit().putString("vlevedFesti_" + book,
                            name).apply();
                }
            }

            if (cursor != null)
                cursor.close();
        }

        return name;
    }

    public Cursor searchVerses(int book, int chapter, String query) {
        // Masking with 0xffffff drops the alpha byte, so a color of 0xFFFFEB3B becomes the hex
        // string "ffeb3b" for the HTML below.
        String bgColor = Integer.toHexString(ContextCompat.getColor(context, R.color.cachadInform) & 0xffffff);
        String color = Integer.toHexString(ContextCompat.getColor(context, R.color.oaltareLavan) & 0xffffff);

        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"});
        // Searches only one chapter, using the decoded text returned by getVerses.
        Cursor cursor = getVerses(book, chapter);
        if (cursor != null) {
            cursor.moveToFirst();

            int count = 0;
            while (!cursor.isAfterLast()) {
                String text = cursor.getString(cursor.getColumnIndexOrThrow("texto"));
                // The query is matched as plain text, made case-insensitive by (?i). Every
                // match is wrapped in colored HTML, and $0 keeps the matched text as written.
                String res = text.replaceAll("(?i)" + Pattern.quote(query), "<span style='background-color: #" + bgColor + "'><font color='#" + color + "'>$0</font></span>");

                int _id =  cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                int number = cursor.getInt(cursor.getColumnIndexOrThrow("numero"));
                int chapter1 = cursor.getInt(cursor.getColumnIndexOrThrow("capitulo"));
                int book1 = cursor.getInt(cursor.getColumnIndexOrThrow("libro"));
                int bis = cursor.getInt(cursor.getColumnIndexOrThrow("bis"));
                int mark = cursor.getInt(cursor.getColumnIndexOrThrow("mark"));
                // A verse is kept only if the replacement changed its text, which means the query
                // matched at least once.
                if (!res.equals(text)) {
                    matrixCursor.addRow(new Object[]{_id, number, chapter1, book1, res, bis, mark});
                    count++;
                }

                cursor.moveToNext();
            }
            // With no matches, the returned cursor is already closed.
            if (count == 0)
                matrixCursor.close();
        }

        return matrixCursor;
    }

    /**
     * Creates cabezales if it is missing, so the select below never fails on a missing table.
     * Returns the decoded subheading, or null.
     */
    public String getSubheading(int book, int chapter, int verse) {
        String result = null;

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " +
                        "cabezales (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "book_number int(11) NOT NULL, chapter int(11) NOT NULL, " +
                        "verse int(11) NOT NULL, subheading text NOT NULL);"
        );

        Cursor cursor = db.rawQuery("SELECT subheading FROM cabezales WHERE book_number = " + book +
                " AND chapter = " + chapter +
                " AND verse = " + verse, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = textHelper.decodeText(cursor.getString(0), LibacaSegui.language);
            }
        }

        if (cursor != null)
            cursor.close();

        return result;
    }

    /**
     * Returns null without querying when comentarios is absent. Otherwise it matches only on the
     * starting chapter and verse of a commentary.
     */
    public String getCommentary(int book, int chapter, int verse) {
        String result = null;

        if (tableExists(db, "comentarios")) {
            Cursor cursor = db.rawQuery("SELECT text FROM comentarios WHERE book_number = " + book +
                    " AND chapter_number_from = " + chapter +
                    " AND verse_number_from = " + verse, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = textHelper.decodeText(cursor.getString(0), LibacaSegui.language);
                }
            }

            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * Highlights or un-highlights verse and returns the status
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean toggleHighlight(String id) {
        boolean result;

        ContentValues values = new ContentValues();
        // The current state is read with isHighlighted and the opposite is written, so a verse
        // that is not highlighted becomes "1" and true is returned.
        if (!isHighlighted(id)) {
            values.put("bis", "1");
            result = true;
        } else {
            values.put("bis", "0");
            result = false;
        }

        try {
            db.beginTransaction();
            db.update("versiculos", values, "_id = ?", new String[]{id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Marks or un-marks verse and returns the status
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean toggleMark(String id, int color) {
        boolean result;

        ContentValues values = new ContentValues();
        // An unmarked verse gets the given color. A marked verse is reset to 0 whatever color is
        // passed, so calling with a different color clears the mark instead of changing its color.
        if (!isMarked(id)) {
            values.put("mark", color);
            result = true;
        } else {
            values.put("mark", "0");
            result = false;
        }

        try {
            db.beginTransaction();
            db.update("versiculos", values, "_id = ?", new String[]{id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Any nonzero mark counts, matching isMarked. The cursor is on its first row, and the caller
     * must close it.
     */
    public Cursor getMarkedVerses() {
        Cursor cursor;

        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        cursor = db.query("versiculos", columns, "mark != 0", null, null, null, null);
        if (cursor != null) cursor.moveToFirst();

        return cursor;
    }

    /**
     * Matches only bis = 1; the caller must close the cursor.
     */
    public Cursor getHighlightedVerses() {
        Cursor cursor;

        String[] columns = new String[]{"_id", "numero", "capitulo", "libro", "texto", "bis", "mark"};

        cursor = db.query("versiculos", columns, "bis = 1", null, null, null, null);
        if (cursor != null)
            cursor.moveToFirst();

        return cursor;
    }

    public boolean isDbOpen() {
        return db != null && db.isOpen();
    }

    /**
     * An inner class, so it calls the enclosing instance's methods and uses its preferences
     * directly.
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<BibleDatabase> owner;

        SetupTask(BibleDatabase db) {
            owner = new WeakReference<>(db);
        }

        @Override
        protected Void doInBackground(Void... params) {
                // With no openable file, the asset copy is treated as already upgraded. An
                // existing file instead gets the bless import, which runs only if isUpgraded is
                // false.
                if (!isDatabaseOpenable()) {
                    copyDatabaseFromAssets();
                    preferences.edit().putBoolean("isUpgraded", true).apply();
                } else {
                    importBlessData();
                }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the main thread after the background work, and sets the same ready flags as
            // the fast path in prepareDatabase.
            preferences.edit().putBoolean("wmordacaImagens", true).apply();
            LibacaSegui.imagesReady = true;
            // A bookTotal of 0 means no total is stored yet. getBookCount needs an open db, hence
            // the open and release around it.
            if (preferences.getInt("bookTotal", 0) == 0
                    ) {
                openDatabase();
                preferences.edit().putInt("bookTotal", getBookCount()).apply();
                releaseDatabase();
            }
        }
    }
}
