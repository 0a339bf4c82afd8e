package valvadex.agent.proxy;

/**
 * Sigar (sigar.jar and its native libraries), when carried in the agent jar under lib3/.
 */
public class SigarFactory {
	private static boolean tried;
	private static ClassLoader loader;

	public static synchronized ClassLoader getLoader() {
		if (!tried) {
			// Set before the load, so a failed load is not tried again and null stays the answer.
			tried = true;
			loader = EmbeddedLib.load("lib3", "sigar.jar", "org.hyperic.sigar.Sigar");
		}
		return loader;
	}

	public static boolean isEmbedded() {
		return getLoader() != null;
	}
}
