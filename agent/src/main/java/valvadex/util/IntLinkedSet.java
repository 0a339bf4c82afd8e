/*
 * Set of ints kept in insertion order; once setMax gives a positive limit, adding past it forgets
 * the oldest key, and every call except setMax locks the instance.
 */
package valvadex.util;

public class IntLinkedSet {
	private final LinkedMax<Integer, Boolean> map;

	public IntLinkedSet() {
		this(16, 0.75f);
	}

	public IntLinkedSet(int capacity, float load) {
		map = new LinkedMax<Integer, Boolean>(capacity, load);
	}

	public IntLinkedSet setMax(int max) {
		map.max = max;
		return this;
	}

	public synchronized void put(int key) {
		map.put(key, Boolean.TRUE);
	}

	public synchronized boolean contains(int key) {
		return map.containsKey(key);
	}

	public synchronized void clear() {
		map.clear();
	}
}
