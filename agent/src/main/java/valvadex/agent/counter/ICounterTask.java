/*
 * One step of the 5-second counter cycle, filling fields of the shared pack.
 */
package valvadex.agent.counter;

import valvadex.lang.pack.CounterPack1;

public interface ICounterTask {
	void process(CounterPack1 p);
}
