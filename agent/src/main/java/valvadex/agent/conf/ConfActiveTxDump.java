package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Dump of the running transactions when too many run at once. Set from valvadex.conf by Configure, key = field name.
 */
public class ConfActiveTxDump {
	public static boolean active_tx_dump_enabled = false;
	public static int active_tx_dump_count = 100;
	/** seconds that must pass between two dump files */
	public static int active_tx_dump_interval = 60;

	static {
		// After the fields, so Configure takes their initial values as defaults and then sets the
		// file's values.
		Configure.getInstance();
	}
}
