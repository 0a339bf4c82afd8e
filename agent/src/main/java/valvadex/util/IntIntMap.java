/*
 * Int-to-int map over a boxed HashMap in which every method locks the instance; a missing key
 * reads as 0, and add accumulates onto it.
 */
package valvadex.util;

import java.util.HashMap;

public class IntIntMap {
	private final HashMap<Integer, Integer> map;

	public IntIntMap() {
		this(16, 0.75f);
	}

	public IntIntMap(int capacity, float load) {
		map = new HashMap<Integer, Integer>(capacity, load);
	}

	public synchronized void put(int key, int value) {
		map.put(key, value);
	}

	/**
	 * Adds value to what the key holds.
	 */
	public synchronized void add(int key, int value) {
		// A missing key starts from the added value, so add(3, 2) twice leaves 4 under key 3.
		Integer v = map.get(key);
		map.put(key, v == null ? value : v + value);
	}

	public synchronized int get(int key) {
		Integer v = map.get(key);
		return v == null ? 0 : v;
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (java.util.Map.Entry<Integer, Integer> e : map.entrySet()) {
			if (sb.length() > 1)
				sb.append(',');
			// Keys are quoted so the text reads as a JSON object, such as {"1":5,"2":7}, in
			// HashMap iteration order.
			sb.append('"').append(e.getKey()).append("\":").append(e.getValue());
		}
		return sb.append('}').toString();
	}
}
