package valvadex.agent.kube;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import valvadex.agent.Logger;

/**
 * The container's CPU figures from its cgroup: v2 (cpu.stat usage_usec, cpu.max) or v1
 * (cpuacct.usage, cpu.cfs_quota_us / cpu.cfs_period_us).
 */
public class KubeClient {
	private static final String ROOT = "/sys/fs/cgroup";
	private static KubeClient instance;

	/**
	 * Created once under the class lock, and the cgroup layout is logged only then.
	 */
	public static synchronized KubeClient getInstance() {
		if (instance == null) {
			instance = new KubeClient();
			Logger.println("Kube", "cgroup " + (instance.v2 ? "v2 " + instance.cpu : "v1 " + instance.cpuacct + ", " + instance.cpu)
					+ ", cpu limit " + instance.getCpuLimit());
		}
		return instance;
	}

	/**
	 * The root cgroup.controllers file exists only on the unified v2 hierarchy.
	 */
	private final boolean v2 = new File(ROOT, "cgroup.controllers").exists();
	/**
	 * Field initializers run in order: v2 must be set before cpu, and cpu before cpuacct.
	 */
	private final File cpu = dir(v2 ? "" : "cpu");
	private final File cpuacct = v2 ? cpu : dir("cpuacct");

	/**
	 * The process's own cgroup of that controller ("" for v2) under the mount, else the mount.
	 */
	private static File dir(String controller) {
		File mount = new File(ROOT, controller);
		try {
			for (String line : lines(new File("/proc/self/cgroup"))) {
				String[] f = line.split(":", 3);
				// Lines are "id:controllers:path", e.g. "0::/kubepods/pod1/c1" on v2 or
				// "4:cpu,cpuacct:/docker/c1" on v1. The limit of 3 keeps colons in the path. The
				// added commas stop "cpu" from matching "cpuset".
				if (f.length == 3 && (controller.length() == 0 ? f[1].length() == 0 : ("," + f[1] + ",").contains("," + controller + ","))) {
					File own = new File(mount, f[2]);
					// Inside a cgroup namespace the path is often "/", which yields the mount
					// itself.
					return own.isDirectory() ? own : mount;
				}
			}
		} catch (Exception e) {
		}
		return mount;
	}

	/**
	 * CPU time used by the cgroup in nanoseconds, -1 when it cannot be read.
	 */
	public long getCpuUsageNanos() {
		try {
			if (!v2)
				return Long.parseLong(lines(new File(cpuacct, "cpuacct.usage"))[0].trim());
			for (String line : lines(new File(cpu, "cpu.stat")))
				if (line.startsWith("usage_usec "))
					return Long.parseLong(line.substring(11).trim()) * 1000;
		} catch (Exception e) {
			Logger.println("Kube", 60, "cgroup cpu usage not read " + e);
		}
		return -1;
	}

	/**
	 * The CPU limit in cores (quota / period); the processors available when there is none.
	 */
	public double getCpuLimit() {
		try {
			String[] f = v2 ? lines(new File(cpu, "cpu.max"))[0].trim().split("\\s+")
					: new String[] { lines(new File(cpu, "cpu.cfs_quota_us"))[0].trim(), lines(new File(cpu, "cpu.cfs_period_us"))[0].trim() };
			// On v2, "max 100000" means no limit and "200000 100000" gives 2.0 cores. A v1 quota
			// of -1, or any quota of 0, also falls through to the processor count.
			long quota = f[0].equals("max") ? -1 : Long.parseLong(f[0]);
			if (quota > 0)
				return (double) quota / Long.parseLong(f[1]);
		} catch (Exception e) {
		}
		return Runtime.getRuntime().availableProcessors();
	}

	private static String[] lines(File f) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(f));
		try {
			StringBuilder sb = new StringBuilder();
			for (String l; (l = in.readLine()) != null;)
				sb.append(l).append('\n');
			// An empty file yields one empty string, so the parsers above fail and take their
			// fallback.
			return sb.toString().split("\n");
		} finally {
			in.close();
		}
	}
}
