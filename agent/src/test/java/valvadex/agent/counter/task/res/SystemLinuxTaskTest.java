package valvadex.agent.counter.task.res;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SystemLinuxTaskTest {
	@Test
	public void busyShareBetweenTwoReadings() {
		// 100 ticks pass: 30 user, 10 system, 50 idle, 10 iowait; guest is inside user
		long[] a = SystemLinuxTask.parse("cpu  1000 0 500 8000 100 0 0 0 200 0");
		long[] b = SystemLinuxTask.parse("cpu  1030 0 510 8050 110 0 0 0 230 0");
		// (30 user + 10 system) / 100 ticks = 40 %. Iowait does not count as busy.
		assertEquals(40f, SystemLinuxTask.usage(a, b), 0.001f);
		// With no ticks between readings, the result is -1.
		assertEquals(-1f, SystemLinuxTask.usage(b, b), 0f);
	}
}
