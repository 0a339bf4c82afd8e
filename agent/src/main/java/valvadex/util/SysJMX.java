/*
 * Reads per-thread CPU time and allocated bytes from the JVM's thread bean, giving 0 where a
 * figure cannot be had.
 */
package valvadex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class SysJMX {
	private static final ThreadMXBean tmb = ManagementFactory.getThreadMXBean();

	/**
	 * Thread CPU time in milliseconds, 0 where the JVM does not measure it.
	 */
	public static long getThreadCpuTime(long threadId) {
		try {
			long t = tmb.getThreadCpuTime(threadId);
			// The bean reports nanoseconds, or -1 when measuring is off; 2500000 ns becomes 2 ms.
			return t < 0 ? 0 : t / 1000000L;
		} catch (Throwable e) {
			return 0;
		}
	}

	public static long getThreadAllocBytes(long threadId) {
		try {
			// Allocation counts exist only on the com.sun.management form of the bean.
			if (tmb instanceof com.sun.management.ThreadMXBean)
				return ((com.sun.management.ThreadMXBean) tmb).getThreadAllocatedBytes(threadId);
		} catch (Throwable e) {
		}
		return 0;
	}
}
