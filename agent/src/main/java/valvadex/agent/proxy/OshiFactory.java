package valvadex.agent.proxy;

/**
 * OSHI (oshi-core with JNA and slf4j-api), carried in the agent jar under lib5/.
 */
public class OshiFactory {
	private static boolean tried;
	private static ClassLoader loader;

	public static synchronized ClassLoader getLoader() {
		if (!tried) {
			// tried is set before loading, so a failed load is not retried and null is returned
			// from then on.
			tried = true;
			loader = EmbeddedLib.load("lib5", "oshi-core.jar", "oshi.SystemInfo");
		}
		return loader;
	}

	public static boolean isEmbedded() {
		return getLoader() != null;
	}
}
