package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Log files followed and sent line by line. Set from valvadex.conf by Configure, key = field name.
 */
public class ConfLogSink {
	public static boolean watchlog_enabled = false;
	/** files followed, comma-separated */
	public static String watchlog_files = "";

	static {
		// After the fields, so they are set before Configure applies the file.
		Configure.getInstance();
	}
}
