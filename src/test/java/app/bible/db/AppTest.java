/*
 * Base for Robolectric tests that act like a fresh process. Before each test, newInstall empties
 * the databases folder. start then closes and clears the cached BibleDatabase singleton through
 * reflection, resets the launcher's static flags, and launches the launcher Activity, whose
 * onCreate prepares the database. file, execSQL and preferences let tests read or change the
 * stored file and preferences directly.
 */
package app.bible.db;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import biblia.SAGRADA.LibacaSegui;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Starts the app as a new process would: a new BibleDatabase, the set-up task run inline, and the
 * databases folder that Android makes for the app below the working folder.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static final File DIR = new File("data/data/biblia.SAGRADA/databases");

	@Before
	public void newInstall() {
		File[] files = DIR.listFiles();
		if (files != null) for (File f : files) f.delete();
		DIR.mkdirs();
		// Runs AsyncTask background work on the calling thread instead of a pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static BibleDatabase start() throws Exception {
		Field field = BibleDatabase.class.getDeclaredField("instance");
		field.setAccessible(true);
		// Closes the previous instance first, so its connection does not stay open into the next
		// start.
		if (field.get(null) != null) ((BibleDatabase) field.get(null)).close();
		field.set(null, null);
		LibacaSegui.imagesReady = false;
		LibacaSegui.retryCount = 0;
		return BibleDatabase.getInstance(Robolectric.buildActivity(LibacaSegui.class).setup().get());
	}

	static SQLiteDatabase file() {
		return SQLiteDatabase.openDatabase(new File(DIR, "bible.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	static void execSQL(String sql) {
		try (SQLiteDatabase file = file()) {
			file.execSQL(sql);
		}
	}

	static SharedPreferences preferences() {
		return TextHelper.INSTANCE.getPreferences(RuntimeEnvironment.getApplication());
	}
}
