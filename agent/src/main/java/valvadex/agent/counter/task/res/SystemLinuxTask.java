package valvadex.agent.counter.task.res;

import java.io.BufferedReader;
import java.io.FileReader;

import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

/**
 * System CPU from the "cpu" line of /proc/stat: the busy share of the time between two ticks.
 */
public class SystemLinuxTask implements ICounterTask {
	private long[] prev;

	public void process(CounterPack1 p) {
		try {
			BufferedReader in = new BufferedReader(new FileReader("/proc/stat"));
			long[] cur;
			try {
				cur = parse(in.readLine());
			} finally {
				in.close();
			}
			// The first tick only stores the baseline.
			if (prev != null && usage(prev, cur) >= 0)
				p.cpu = usage(prev, cur);
			prev = cur;
		} catch (Throwable t) {
			Logger.println("SysCpu", 60, "/proc/stat read failed " + t);
		}
	}

	/**
	 * Total and idle time of a line "cpu user nice system idle iowait irq softirq steal ...";
	 * guest time is already in user time, and iowait counts as idle.
	 */
	static long[] parse(String line) {
		String[] f = line.trim().split("\\s+");
		long total = 0;
		// Fields 1 to 8 are user through steal; guest and guest_nice are left out because user
		// already holds them.
		for (int i = 1; i < f.length && i <= 8; i++)
			total += Long.parseLong(f[i]);
		// Field 4 is idle and field 5 is iowait, which counts only when present.
		return new long[] { total, Long.parseLong(f[4]) + (f.length > 5 ? Long.parseLong(f[5]) : 0) };
	}

	/**
	 * Busy percent between two readings, -1 when no time passed.
	 */
	static float usage(long[] prev, long[] cur) {
		long total = cur[0] - prev[0];
		// Example: a total delta of 1000 with an idle delta of 250 gives 75.
		return total <= 0 ? -1 : 100f * (total - (cur[1] - prev[1])) / total;
	}
}
