/*
 * Checks how the launcher's start installs and upgrades bible.db. A first start copies the
 * database from assets and sets the upgrade, image and book-count preferences. A later start skips
 * the set-up task. A cleared isUpgraded flag makes the start import missing blessings. A failed
 * copy is logged and ends the start with an Error.
 */
package app.bible.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import biblia.SAGRADA.LibacaSegui;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

public class StartTest extends AppTest {

	@Test
	public void firstStartCopiesTheBibleFromAssets() throws Exception {
		start();
		assertTrue(new File(DIR, "bible.db").isFile());
		assertTrue(preferences().getBoolean("isUpgraded", false));
		assertTrue(preferences().getBoolean("wmordacaImagens", false));
		assertTrue(LibacaSegui.imagesReady);
		assertEquals(3, preferences().getInt("bookTotal", 0));
	}

	@Test
	public void laterStartTakesTheFastPath() throws Exception {
		start();
		// An executor that drops every task shows that the second start sets imagesReady without
		// running set-up.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		start();
		assertTrue(LibacaSegui.imagesReady);
	}

	@Test
	public void installedFileWithoutBlessingsImportsBlessSql() throws Exception {
		start();
		execSQL("DROP TABLE bless");
		// Clearing isUpgraded makes the next start check the installed file again, and that file
		// now lacks the bless table.
		preferences().edit().putBoolean("isUpgraded", false).commit();

		BibleDatabase db = start();
		assertTrue(preferences().getBoolean("isUpgraded", false));
		db.openDatabase();
		assertEquals(5, db.getRandomBlessing().size());
	}

	@Test
	public void failedCopyIsLoggedAndStopsTheStart() {
		// newInstall left the folder empty, so it can be deleted, and the copy then has nowhere to
		// write.
		DIR.delete();
		Throwable stop = assertThrows(Throwable.class, AppTest::start);
		while (!(stop instanceof Error)) stop = stop.getCause();
		assertTrue(stop.getMessage().startsWith("Problem copying database from resource file"));
		assertTrue(ShadowLog.getLogsForTag("DB Helper").get(0).msg.startsWith("Copy db file: Error"));
	}
}
