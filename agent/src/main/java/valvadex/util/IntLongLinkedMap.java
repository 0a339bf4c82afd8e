/*
 * Int-to-long map in insertion order with an optional limit that drops the oldest entry; a missing
 * key reads as 0.
 */
package valvadex.util;

public class IntLongLinkedMap {
	private final LinkedMax<Integer, Long> map = new LinkedMax<Integer, Long>(16, 0.75f);

	public IntLongLinkedMap setMax(int max) {
		map.max = max;
		return this;
	}

	public synchronized void put(int key, long value) {
		map.put(key, value);
	}

	/**
	 * 0 for a missing key.
	 */
	public synchronized long get(int key) {
		Long v = map.get(key);
		return v == null ? 0L : v;
	}

	public synchronized int[] keyArray() {
		// Copies the keys, oldest first, into a new array.
		return LinkedMax.ints(map.keySet());
	}
}
