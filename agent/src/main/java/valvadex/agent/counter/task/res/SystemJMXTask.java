/*
 * Fills the counter pack's cpu with the system CPU load from the platform operating system bean.
 * The constructor looks up getSystemCpuLoad by reflection once, and process calls it on each tick,
 * scaling the 0..1 fraction to a percent.
 */
package valvadex.agent.counter.task.res;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.lang.pack.CounterPack1;

/**
 * System CPU from the platform's operating system bean (com.sun.management), which measures it
 * between two calls.
 */
public class SystemJMXTask implements ICounterTask {
	private final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
	private Method load;

	public SystemJMXTask() {
		try {
			Class<?> c = Class.forName("com.sun.management.OperatingSystemMXBean");
			if (c.isInstance(os))
				load = c.getMethod("getSystemCpuLoad");
		} catch (Throwable t) {
		}
		if (load == null)
			Logger.println("SysCpu", "no system CPU load in " + os.getClass().getName());
	}

	public void process(CounterPack1 p) {
		try {
			// A null method or a negative load, which the bean reports when no value is available,
			// leaves p.cpu untouched; a load of 0.25 becomes 25.
			double v = load == null ? -1 : (Double) load.invoke(os);
			if (v >= 0)
				p.cpu = (float) (v * 100);
		} catch (Throwable t) {
			Logger.println("SysCpu", 60, "JMX read failed " + t);
		}
	}
}
