package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * What the class file transformer instruments. Set from valvadex.conf by Configure, key = field name.
 */
public class ConfInstrumentation {
	/** java.lang.VirtualThread carries the transaction into virtual threads (JDK 21 or later) */
	public static boolean instrumentation_virtualthread_enabled = true;
	public static boolean debug_instrumentation_virtualthread_enabled = false;
	/** getInputStream/getReader/getOutputStream/getWriter of the Jakarta request and response */
	public static boolean instrumentation_httpbody_enabled = false;
	/** bytes (or chars) kept of each body */
	public static int instrumentation_httpbody_max_size = 4096;

	static {
		// Placed after the fields, so their initial values become Configure's defaults before the
		// file's values replace them.
		Configure.getInstance();
	}
}
