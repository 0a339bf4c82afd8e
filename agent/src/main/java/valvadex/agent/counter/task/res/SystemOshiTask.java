/*
 * Reports system CPU percent through OSHI, reached only by reflection through the loader from
 * OshiFactory. The first process call builds SystemInfo, its hardware layer and CentralProcessor,
 * and caches the two tick methods. Each call then reads the tick counters and, from the second
 * call on, sets p.cpu from the load between the previous and current ticks.
 */
package valvadex.agent.counter.task.res;

import java.lang.reflect.Method;

import valvadex.agent.Logger;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.proxy.OshiFactory;
import valvadex.lang.pack.CounterPack1;

/**
 * System CPU from OSHI's CentralProcessor: the load between the ticks of two counter ticks.
 * OSHI is reached through the loader of the embedded library.
 */
public class SystemOshiTask implements ICounterTask {
	private Object processor;
	private Method ticks;
	private Method between;
	private long[] prev;

	public void process(CounterPack1 p) {
		try {
			if (processor == null) {
				ClassLoader loader = OshiFactory.getLoader();
				Class<?> info = Class.forName("oshi.SystemInfo", true, loader);
				Object hal = info.getMethod("getHardware").invoke(info.newInstance());
				processor = Class.forName("oshi.hardware.HardwareAbstractionLayer", true, loader).getMethod("getProcessor").invoke(hal);
				Class<?> cpu = Class.forName("oshi.hardware.CentralProcessor", true, loader);
				ticks = cpu.getMethod("getSystemCpuLoadTicks");
				between = cpu.getMethod("getSystemCpuLoadBetweenTicks", long[].class, long[].class);
			}
			long[] cur = (long[]) ticks.invoke(processor);
			// The first reading only stores a baseline, so p.cpu is left unset on that tick.
			if (prev != null)
				p.cpu = (float) (100 * (Double) between.invoke(processor, prev, cur));
			prev = cur;
		} catch (Throwable t) {
			Logger.println("SysCpu", 60, "OSHI read failed " + t);
		}
	}
}
