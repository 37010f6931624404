/*
 * Exercises BibleDatabase's queries against the bible.db that a fresh start installs, and opens
 * the database before each test. The tests cover books, chapters, verses, search highlighting,
 * notes, highlights, coloured marks, the daily blessing, subheadings, commentary and the shared
 * connection. Some tests change the stored file through execSQL to reach fallback branches.
 */
package app.bible.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import biblia.SAGRADA.LibacaSegui;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BibleDatabaseTest extends AppTest {

	private BibleDatabase db;

	@Before
	public void startApp() throws Exception {
		db = start();
		// This open counts as one holder of the shared connection, which later release calls
		// balance.
		db.openDatabase();
	}

	@Test
	public void books() throws Exception {
		assertEquals(3, db.getBookCount());
		Cursor range = db.getBooksInRange(2, 3);
		assertEquals(2, range.getCount());
		assertEquals("Salmos", range.getString(1));
		assertEquals("Juan", db.getBookName(3));
		assertEquals("Salmos", db.getBookNameByNumber(230));
		assertEquals(500, db.getBookNumber(3));
		assertEquals(3, db.getBookId(500));
		// getBookId stores each id it finds in preferences under the book number, so book 500 maps
		// to id 3.
		assertEquals(3, preferences().getInt("jenfermTrabal_500", 0));
	}

	@Test
	public void cachedLookupsNeedNoDatabaseAndMissesAreNotCached() throws Exception {
		db.getBookName(1);
		db.getChapterCount(1);
		db.releaseDatabase();
		assertEquals("Génesis", db.getBookName(1));
		assertEquals(2, db.getChapterCount(1));
		// The name and chapter count just read came from cache, because the connection stayed
		// closed.
		assertFalse(db.isDbOpen());
		// A miss for book 999 reopens the database and returns 0 without writing a preference key.
		assertEquals(0, db.getBookId(999));
		assertTrue(db.isDbOpen());
		assertFalse(preferences().contains("jenfermTrabal_999"));
	}

	@Test
	public void chapters() {
		assertEquals(2, db.getChapterCount(1));
		Cursor chapters = db.getChapters(1);
		assertEquals(2, chapters.getCount());
		chapters.moveToLast();
		assertEquals(2, chapters.getInt(1));
	}

	@Test
	public void reading() {
		Cursor verses = db.getVerses(1, 1);
		assertEquals(3, verses.getCount());
		verses.moveToFirst();
		assertEquals("En el principio crió Dios los cielos y la tierra.", verses.getString(4));
		Cursor verse = db.getVerseCursor(500, 3, 16);
		assertEquals(16, verse.getInt(1));
		assertEquals(verse.getString(4), db.getVerse(verse.getInt(0)).getString(4));
	}

	@Test
	public void searchColoursEveryMatchInTheChapter() {
		// The match ignores case: TIERRA finds two verses of chapter 1, and each match is wrapped
		// in span and font tags.
		Cursor found = db.searchVerses(1, 1, "TIERRA");
		assertEquals(2, found.getCount());
		found.moveToFirst();
		assertEquals("En el principio crió Dios los cielos y la "
				+ "<span style='background-color: #ffeb3b'><font color='#212121'>tierra</font></span>.", found.getString(4));
		// A query with no match, or one that is an unmatched parenthesis, gives back a closed
		// cursor.
		assertTrue(db.searchVerses(1, 1, "pastor").isClosed());
		assertTrue(db.searchVerses(1, 1, "(").isClosed());
	}

	@Test
	public void notes() {
		db.saveNote(500, 3, 16, "first");
		db.saveNote(500, 3, 16, "second");
		// getNote joins text, stored date and id with pipes, and the second save replaces the
		// first rather than adding a row.
		String[] note = db.getNote(500, 3, 16).split("\\|");
		assertEquals("second", note[0]);
		int id = db.getNoteId(500, 3, 16);
		assertEquals(String.valueOf(id), note[2]);
		Cursor all = db.getAllNotes();
		assertEquals(1, all.getCount());
		all.moveToFirst();
		assertEquals(16, all.getInt(1));
		assertEquals("second", all.getString(7));
		// Column 8 holds the formatted date in parentheses, so it no longer contains the raw
		// stored date.
		assertTrue(all.getString(8).startsWith("(") && !all.getString(8).contains(note[1]));
		db.deleteNote(id);
		assertNull(db.getNote(500, 3, 16));
	}

	@Test
	public void highlights() {
		// toggleHighlight returns true when it adds the verse id and false when it removes it.
		assertTrue(db.toggleHighlight("4"));
		assertTrue(db.isHighlighted("4"));
		assertEquals(4, db.getHighlightedVerses().getInt(0));
		assertFalse(db.toggleHighlight("4"));
		assertEquals(0, db.getHighlightedVerses().getCount());
	}

	@Test
	public void marksInAnyColour() {
		assertTrue(db.toggleMark("2", 5));
		assertTrue(db.isMarked("2"));
		// Column 6 of the marked verses carries the colour passed to toggleMark.
		assertEquals(5, db.getMarkedVerses().getInt(6));
		assertFalse(db.toggleMark("2", 5));
		assertFalse(db.isMarked("2"));
		assertEquals(0, db.getMarkedVerses().getCount());
	}

	@Test
	public void blessingOfTheDayGoesLeastSentFirst() {
		Set<String> verses = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			ArrayList<String> blessing = db.getRandomBlessing();
			// Entries 1 and 3 pair a book id with its name, and three draws give three different
			// entries at index 4.
			assertEquals(db.getBookName(Integer.parseInt(blessing.get(1))), blessing.get(3));
			verses.add(blessing.get(4));
		}
		assertEquals(3, verses.size());
	}

	@Test
	public void blessingNamingAMissingVerseStopsAfterTenTries() {
		// Every stored blessing now counts five sends, so the new unsent row, which names a verse
		// that does not exist, is picked each time. After ten failed retries the list is empty and
		// retryCount reads 10.
		execSQL("UPDATE bless SET sent = 5");
		execSQL("INSERT INTO bless (book, chapter, verse, sent) VALUES (10, 9, '9', 0)");
		assertTrue(db.getRandomBlessing().isEmpty());
		assertEquals(10, LibacaSegui.retryCount);
	}

	@Test
	public void subheadingsAndCommentary() {
		assertEquals("La creación", db.getSubheading(10, 1, 1));
		assertNull(db.getSubheading(500, 3, 16));
		assertEquals("El amor de Dios da vida eterna a quien cree.", db.getCommentary(500, 3, 16));
		// Without the comentarios table, getCommentary returns null instead of failing.
		execSQL("DROP TABLE comentarios");
		assertNull(db.getCommentary(500, 3, 16));
	}

	@Test
	public void sharedConnectionClosesWithTheLastRelease() {
		try (SQLiteDatabase file = file()) {
			assertTrue(db.tableExists(file, "bless"));
			assertFalse(db.tableExists(file, "nada"));
		}
		// The open from startApp plus this one make two holders, so only the second release closes
		// the connection.
		db.openDatabase();
		db.releaseDatabase();
		assertTrue(db.isDbOpen());
		db.releaseDatabase();
		assertFalse(db.isDbOpen());
		db.openDatabase();
		db.close();
		assertFalse(db.isDbOpen());
	}
}
