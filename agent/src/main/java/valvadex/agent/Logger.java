package valvadex.agent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import valvadex.util.AnsiPrint;

/**
 * The agent's messages, on standard output with the time and an id.
 */
public class Logger {
	/**
	 * Last time each key was let through, in ms; nothing here ever removes an entry.
	 */
	private static final Map<String, Long> lastTimes = new HashMap<String, Long>();

	public static void println(String id, String message) {
		// SimpleDateFormat is not thread safe, so each call makes its own.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		System.out.println("VALVADEX " + time + " [" + id + "] " + message);
	}

	/**
	 * Drops the message when the same id was printed less than interval seconds ago.
	 */
	public static void println(String id, int interval, String message) {
		if (checkOk(id, interval))
			println(id, message);
	}

	public static void println(String id, Throwable t) {
		println(id, String.valueOf(t));
	}

	public static void green(String message) {
		println("VALVADEX", AnsiPrint.green(message));
	}

	public static void red(String message) {
		println("VALVADEX", AnsiPrint.red(message));
	}

	/**
	 * True, and noted, when key was not let through in the last interval seconds.
	 */
	public static synchronized boolean checkOk(String key, int interval) {
		long now = System.currentTimeMillis();
		Long last = lastTimes.get(key);
		// Multiplied as a long so a large interval cannot overflow int. For example, with interval
		// 10 a key seen 9.5 s ago is dropped; interval 0 always lets it through.
		if (last != null && now - last < interval * 1000L)
			return false;
		lastTimes.put(key, now);
		return true;
	}
}
