package app.bible.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public enum TextHelper {
	INSTANCE;

	public SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Gives the text back as it is stored.
	 */
	public String decodeText(String text, String language) {
		return text;
	}

	/**
	 * Turns the date that saveNote stores into the device locale's date and time; text that does
	 * not parse is given back as it is.
	 */
	public String formatDate(String date) {
		try {
			return DateFormat.getDateTimeInstance().format(
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(date));
		} catch (ParseException e) {
			return date;
		}
	}
}
