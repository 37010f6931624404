/*
 * Logs errors at error level as where, a colon, then message.
 */
package app.bible.db;

import android.content.Context;
import android.util.Log;

public enum Logger {
	INSTANCE;

	public void error(Context context, String tag, String where, String message) {
		Log.e(tag, where + ": " + message);
	}
}
