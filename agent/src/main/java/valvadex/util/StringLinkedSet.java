/*
 * Insertion-ordered string set with an optional limit that drops the oldest member. getArray and
 * elements hand out copies of the members in that order, and toString prints them as a list such
 * as [a, b].
 */
package valvadex.util;

public class StringLinkedSet {
	private final LinkedMax<String, Boolean> map = new LinkedMax<String, Boolean>(16, 0.75f);

	public StringLinkedSet setMax(int max) {
		map.max = max;
		return this;
	}

	public synchronized void put(String key) {
		map.put(key, Boolean.TRUE);
	}

	public synchronized boolean contains(String key) {
		return map.containsKey(key);
	}

	public synchronized String[] getArray() {
		return map.keySet().toArray(new String[map.size()]);
	}

	public StringEnumer elements() {
		return LinkedMax.enumer(getArray());
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized String toString() {
		return map.keySet().toString();
	}
}
