package valvadex.agent.conf;

import valvadex.agent.Configure;

/**
 * System CPU collector choice. Set from valvadex.conf by Configure, key = field name.
 */
public class ConfSysMon {
	public static boolean aws_ecs_enabled = false;
	public static boolean sigar_enabled = false;
	public static boolean oshi_enabled = false;
	public static boolean oshi_disk_enabled = false;
	public static String oshi_disk_path = "/";
	/** system CPU from /proc/stat */
	public static boolean sys_proc_stat_enabled = false;

	/**
	 * 2 ECS, 3 Kubernetes, 7 Sigar, 8 OSHI, 4 Linux /proc/stat, else 5 JMX, in that order.
	 */
	public static byte findType() {
		// ECS is checked first, so it wins even when the Kubernetes setting is also on.
		if (aws_ecs_enabled)
			return 2;
		if (Configure.getInstance().VALVADEX_MICRO_ENABLED)
			return 3;
		if (sigar_enabled)
			return 7;
		if (oshi_enabled)
			return 8;
		if (sys_proc_stat_enabled)
			return 4;
		return 5;
	}

	static {
		// Loading this class first loads Configure, so valvadex.conf is read before these defaults
		// are used.
		Configure.getInstance();
	}
}
