package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * Stack sampling of running transactions (ActiveStackDump). Set from valvadex.conf by Configure, key = field name.
 */
public class ConfActiveStack {
	public static boolean active_stack_enabled = true;
	public static int active_stack_second = 10;
	public static int active_stack_count = 100;
	public static int active_callstack_depth = 100;
	public static boolean active_stack_perfx_enabled = false;
	public static boolean active_stack_zip_enabled = false;
	public static boolean active_stack_thread_name_enabled = true;

	static {
		// Last in the class, so the fields already hold their initial values when Configure
		// records them as defaults and overwrites them.
		Configure.getInstance();
	}
}
