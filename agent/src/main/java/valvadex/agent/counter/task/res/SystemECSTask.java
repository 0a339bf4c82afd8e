package valvadex.agent.counter.task.res;

import valvadex.agent.counter.ICounterTask;
import valvadex.agent.counter.task.res.util.AwsEcsClientThread;
import valvadex.lang.pack.CounterPack1;

/**
 * The container's CPU as the ECS task metadata endpoint last told it.
 */
public class SystemECSTask implements ICounterTask {
	public void process(CounterPack1 p) {
		float cpu = AwsEcsClientThread.getInstance().cpu;
		// Negative means no reading yet or a failed read; p.cpu is then left as it was.
		if (cpu >= 0)
			p.cpu = cpu;
	}
}
