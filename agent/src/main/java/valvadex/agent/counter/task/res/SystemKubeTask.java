package valvadex.agent.counter.task.res;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.kube.KubeClient;
import valvadex.lang.pack.CounterPack1;

/**
 * The container's CPU: the cgroup's CPU time between two ticks against the time its limit allows.
 */
public class SystemKubeTask implements ICounterTask {
	private long lastUsage = -1;
	private long lastTime;

	public void process(CounterPack1 p) {
		KubeClient kube = KubeClient.getInstance();
		long usage = kube.getCpuUsageNanos();
		long now = System.nanoTime();
		// A failed read returns before the baseline moves, so the next delta spans the gap.
		if (usage < 0)
			return;
		if (lastUsage >= 0 && now > lastTime)
			p.cpu = (float) (100.0 * (usage - lastUsage) / ((now - lastTime) * kube.getCpuLimit()));
		lastUsage = usage;
		lastTime = now;
	}
}
