package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Multi-service trace ids. Set from valvadex.conf by Configure, key = field name.
 */
public class ConfMTrace {
	/** percent of transactions that get an mtid */
	public static int mtrace_rate = 10;
	/** whether mtrace_rate is in the file; when not, the rate falls with the tps */
	public static boolean mtrace_rate_configured = false;
	public static boolean mtrace_auto_enabled = false;
	public static boolean mtrace_alltx_enabled = false;
	/** first three characters of the user agents that mtrace_auto_enabled selects */
	public static char[] mtraceable_user_agent = "Moz".toCharArray();
	public static boolean mtrace_traceparent_enabled = true;
	public static boolean mtrace_caller_detect_traceparent_enabled = false;
	/** name of a request header holding a custom trace id; empty for none */
	public static String mtrace_custom_trace_header = "";

	static {
		// Last, so Configure sees the initial values first. mtrace_rate_configured is then set
		// from whether mtrace_rate is present, not from its initializer.
		Configure.getInstance();
	}
}
