package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Transactions and their profiles. Set from valvadex.conf by Configure, key = field name.
 */
public class ConfTrace {
	public static int trace_step_max_count = 1024;
	public static int trace_step_normal_count = 800;
	public static int trace_step_heavy_count = 1000;
	/** a step over the normal count is kept when it took this many milliseconds */
	public static int trace_step_heavy_time = 100;
	/** milliseconds: satisfied up to it, tolerated up to four times it */
	public static int apdex_time = 1200;

	static {
		// Loading this class first loads Configure, which fills these fields from valvadex.conf.
		Configure.getInstance();
	}
}
