package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Insertion-ordered map that drops its oldest entry once it holds more than max entries; the
 * base of the agent's linked maps and sets.
 */
class LinkedMax<K, V> extends LinkedHashMap<K, V> {
	int max;

	LinkedMax(int capacity, float load) {
		super(capacity, load);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Checked after each insert and drops one eldest entry, e.g. max 3 keeps the 3 most
		// recently added keys.
		return max > 0 && size() > max;
	}

	/**
	 * Walks an array of keys taken beforehand, so the map may change meanwhile.
	 */
	static StringEnumer enumer(final String[] keys) {
		return new StringEnumer() {
			int i = 0;

			public boolean hasMoreElements() {
				return i < keys.length;
			}

			public String nextString() {
				return keys[i++];
			}
		};
	}

	static int[] ints(java.util.Collection<Integer> c) {
		int[] out = new int[c.size()];
		int i = 0;
		for (Integer k : c)
			out[i++] = k;
		return out;
	}
}
