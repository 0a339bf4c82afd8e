/*
 * Runs the 5-second counter cycle on one daemon thread. Each tick builds a CounterPack1, lets the
 * six tasks fill it in array order, and sends it. It then triggers the app context statistics with
 * the same time, so both share one time slot.
 */
package valvadex.agent.counter;

import valvadex.agent.Logger;
import valvadex.agent.app.AppCtxStatCollector;
import valvadex.agent.counter.task.ActiveTxDumpTask;
import valvadex.agent.counter.task.ActiveTxTask;
import valvadex.agent.counter.task.ResSysCPU;
import valvadex.agent.counter.task.ResThreadState;
import valvadex.agent.counter.task.ResWasThreadPool;
import valvadex.agent.counter.task.pools.ConnPoolTask;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.util.ThreadNameUtil;
import valvadex.lang.pack.CounterPack1;
import valvadex.util.ThreadUtil;

/**
 * Every 5 seconds a CounterPack1, its time aligned down to 5 s, goes through the counter tasks in
 * order and is sent; then the app context statistics are triggered for the same time.
 */
public class CounterExecutingManager extends Thread {
	private static CounterExecutingManager instance;

	public static synchronized CounterExecutingManager getInstance() {
		if (instance == null) {
			instance = new CounterExecutingManager();
			instance.setDaemon(true);
			instance.setName("CounterExecutingManager");
			ThreadNameUtil.valvadex(instance);
			instance.start();
		}
		return instance;
	}

	private final ICounterTask[] tasks = { new ActiveTxTask(), new ActiveTxDumpTask(), new ResSysCPU(), new ResThreadState(),
			new ResWasThreadPool(), new ConnPoolTask() };

	public void run() {
		while (true) {
			long now = System.currentTimeMillis();
			// Sleeps to the next 5 s boundary: at now = 12300 it sleeps 2700 ms and wakes near
			// 15000.
			ThreadUtil.sleep(5000 - now % 5000);
			// The clock is read again after the sleep and aligned down, so a late wake at 15040 is
			// still labelled 15000.
			process(System.currentTimeMillis() / 5000 * 5000);
		}
	}

	public void process(long time) {
		CounterPack1 p = new CounterPack1();
		p.time = time;
		for (ICounterTask task : tasks) {
			try {
				task.process(p);
			} catch (Throwable t) {
				// All tasks share the key "Counter", so their errors print at most once per 60 s
				// in total; the loop then goes on with the next task.
				Logger.println("Counter", 60, task.getClass().getName() + " " + t);
			}
		}
		DataPackSender.send(p);
		AppCtxStatCollector.getInstance().trigger(p.time);
	}
}
