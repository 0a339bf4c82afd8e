/*
 * Counter task that records each counter pack for ActiveTxDump and fires a dump when the active
 * transaction count reaches the configured threshold.
 */
package valvadex.agent.counter.task;

import valvadex.agent.conf.ConfActiveTxDump;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.dump.ActiveTxDump;
import valvadex.lang.pack.CounterPack1;

public class ActiveTxDumpTask implements ICounterTask {

	@Override
	public void process(CounterPack1 p) {
		ActiveTxDump.lastPack = p;
		if (ConfActiveTxDump.active_tx_dump_enabled) {
			// The check is inclusive: 50 active with a threshold of 50 triggers a dump.
			if (p.active_tx_count >= ConfActiveTxDump.active_tx_dump_count) {
				ActiveTxDump.trigger("active " + p.active_tx_count + " >= " + ConfActiveTxDump.active_tx_dump_count, p.time);
			}
		}
	}
	
}
