/*
 * Checks the CPU percentage taken from Docker stats JSON. The share of host time used between two
 * readings is scaled by the online CPUs: (3500 - 1000) / (20000 - 10000) = 0.25, times 4 CPUs, is
 * one core, 100 %.
 */
package valvadex.agent.counter.task.res.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AwsEcsClientThreadTest {
	/**
	 * Builds stats JSON where only the current and previous usage and system totals vary.
	 */
	static String stats(long used, long system, long preUsed, long preSystem) {
		return "{\"read\":\"2024-01-01T00:00:05Z\",\"cpu_stats\":{\"cpu_usage\":{\"total_usage\":" + used + ",\"percpu_usage\":[1,2]},"
				+ "\"system_cpu_usage\":" + system + ",\"online_cpus\":4,\"throttling_data\":{\"periods\":0}},"
				+ "\"precpu_stats\":{\"cpu_usage\":{\"total_usage\":" + preUsed + "},\"system_cpu_usage\":" + preSystem + ",\"online_cpus\":4}}";
	}

	@Test
	public void dockerCpuPercent() {
		// a quarter of the host's time over 4 cpus: one core, 100 %
		assertEquals(100f, AwsEcsClientThread.cpuPercent(stats(3500, 20000, 1000, 10000)), 0.001f);
		// no previous reading yet
		assertEquals(-1f, AwsEcsClientThread.cpuPercent(stats(3500, 20000, 0, 0)), 0f);
	}
}
