package biblia.SAGRADA;

import android.app.Activity;
import android.os.Bundle;

import app.bible.db.BibleDatabase;

/**
 * The launcher Activity: it prepares the database on start.
 */
public class LibacaSegui extends Activity {

	public static String language;
	public static int retryCount;
	public static boolean imagesReady;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BibleDatabase.getInstance(this).prepareDatabase();
	}
}
