/*
 * Sets p.cpu from Sigar's combined CPU fraction times 100, calling Sigar by reflection through
 * SigarFactory's loader.
 */
package valvadex.agent.counter.task.res;

import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.proxy.SigarFactory;
import valvadex.lang.pack.CounterPack1;

/**
 * System CPU from Sigar, whose getCpuPerc measures between two calls.
 */
public class SystemSigarTask implements ICounterTask {
	private Object sigar;

	public void process(CounterPack1 p) {
		try {
			// The Sigar object is made on the first tick and then reused, because getCpuPerc
			// measures since the previous call on the same object.
			if (sigar == null)
				sigar = Class.forName("org.hyperic.sigar.Sigar", true, SigarFactory.getLoader()).newInstance();
			Object perc = sigar.getClass().getMethod("getCpuPerc").invoke(sigar);
			double v = (Double) perc.getClass().getMethod("getCombined").invoke(perc);
			if (v >= 0)
				p.cpu = (float) (v * 100);
		} catch (Throwable t) {
			Logger.println("SysCpu", 60, "Sigar read failed " + t);
		}
	}
}
