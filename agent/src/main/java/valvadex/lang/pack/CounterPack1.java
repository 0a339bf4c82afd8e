package valvadex.lang.pack;

import valvadex.util.IntIntMap;

/**
 * The 5-second counter figures of the agent.
 */
public class CounterPack1 extends AbstractPack {
	public int active_tx_count;
	public float tps;
	public int cpu_cores;
	public int metering;
	public String host_ip;
	/** system CPU usage in percent, set by the System*Task chosen by ResSysCPU */
	public float cpu;
	public int threadpool_activeCount;
	public int threadpool_queueSize;
	/** per pool name hash */
	public IntIntMap db_num_active;
	public IntIntMap db_num_idle;
}
