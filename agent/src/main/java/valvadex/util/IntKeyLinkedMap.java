/*
 * Int-keyed map kept in insertion order, which drops its oldest entry once it passes the limit
 * given to setMax.
 */
package valvadex.util;

public class IntKeyLinkedMap<V> {
	private final LinkedMax<Integer, V> map = new LinkedMax<Integer, V>(16, 0.75f);

	public IntKeyLinkedMap<V> setMax(int max) {
		// A limit of zero or less leaves the map unbounded.
		map.max = max;
		return this;
	}

	public synchronized V put(int key, V value) {
		return map.put(key, value);
	}

	public synchronized V get(int key) {
		return map.get(key);
	}

	public synchronized void clear() {
		map.clear();
	}
}
