package valvadex.agent.util;

/**
 * The agent's own threads carry the name prefix "valvadex-".
 */
public class ThreadNameUtil {
	private static final String PREFIX = "valvadex-";

	public static void valvadex(Thread t) {
		// Checked first so a repeated call does not stack the prefix.
		if (!checkValvadexThread(t))
			t.setName(PREFIX + t.getName());
	}

	public static boolean checkValvadexThread(Thread t) {
		return t.getName().startsWith(PREFIX);
	}
}
