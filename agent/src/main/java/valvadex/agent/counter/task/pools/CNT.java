/*
 * Sums act, idle and call count for pools sharing a name; max stays -1 until a non-negative value
 * arrives, and state keeps the last non-negative one.
 */
package valvadex.agent.counter.task.pools;

public class CNT {
	public int act;
	public int idle;
	public int max = -1;
	public int state = PoolState.NOT_COLLECTED;
	public int count;

	public void add(int act, int idle, int max) {
		this.count++;
		this.act += act;
		this.idle += idle;
		if (max >= 0) {
			this.max = this.max < 0 ? max : this.max + max;
		}
	}

	public void setState(int state) {
		if (state >= 0) {
			this.state = state;
		}
	}
}
