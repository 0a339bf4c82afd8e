/*
 * Draws random nonzero long keys; a zero draw is drawn again.
 */
package valvadex.util;

import java.util.Random;

public class KeyGen {
	private static final Random rand = new Random();

	public static long next() {
		long k = rand.nextLong();
		return k == 0 ? next() : k;
	}
}
