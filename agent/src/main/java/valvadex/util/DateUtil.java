/*
 * now and currentTime both give wall-clock milliseconds; nanoToMillis is monotonic and for
 * measuring intervals only.
 */
package valvadex.util;

public class DateUtil {
	public static long now() {
		return System.currentTimeMillis();
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Monotonic milliseconds, for intervals only.
	 */
	public static long nanoToMillis() {
		return System.nanoTime() / 1000000L;
	}
}
