/*
 * Sleeps without a checked exception; an interrupt ends the sleep early.
 */
package valvadex.util;

public class ThreadUtil {
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
