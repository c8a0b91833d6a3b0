package app.storage.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	public static boolean isToday(long time) {
		return isDaysAgo(time, 0);
	}

	public static boolean isYesterday(long time) {
		return isDaysAgo(time, 1);
	}

	private static boolean isDaysAgo(long time, int days) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, -days);
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		return day.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& day.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
	}

	public static String formatDate(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from one hour up.
	 */
	public static String formatDuration(long duration) {
		long seconds = duration / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
