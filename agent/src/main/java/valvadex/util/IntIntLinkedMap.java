/*
 * An int-to-int map over LinkedMax, whose max field setMax sets and returns this for chaining; put
 * and get lock the map.
 */
package valvadex.util;

public class IntIntLinkedMap {
	private final LinkedMax<Integer, Integer> map = new LinkedMax<Integer, Integer>(16, 0.75f);

	public IntIntLinkedMap setMax(int max) {
		map.max = max;
		return this;
	}

	public synchronized void put(int key, int value) {
		map.put(key, value);
	}

	/**
	 * 0 for a missing key.
	 */
	public synchronized int get(int key) {
		Integer v = map.get(key);
		// A stored 0 and a missing key read the same.
		return v == null ? 0 : v;
	}
}
