/*
 * String-keyed map in insertion order that, once setMax gives a positive limit, drops its oldest
 * entry past it. Every method except setMax and keys locks the instance. intern returns the stored
 * value or, for a new key, one made by create, which subclasses override to supply values.
 */
package valvadex.util;

public class StringKeyLinkedMap<V> {
	private final LinkedMax<String, V> map;

	public StringKeyLinkedMap() {
		this(16, 0.75f);
	}

	public StringKeyLinkedMap(int capacity, float load) {
		map = new LinkedMax<String, V>(capacity, load);
	}

	public StringKeyLinkedMap<V> setMax(int max) {
		map.max = max;
		return this;
	}

	/**
	 * The value that intern stores for a key not present yet; null stores nothing.
	 */
	protected V create(String key) {
		return null;
	}

	public synchronized V intern(String key) {
		V v = map.get(key);
		if (v == null) {
			v = create(key);
			// A null from create is returned but not stored, so the next intern of that key calls
			// create again.
			if (v != null)
				map.put(key, v);
		}
		return v;
	}

	public synchronized V put(String key, V value) {
		return map.put(key, value);
	}

	public synchronized V get(String key) {
		return map.get(key);
	}

	public synchronized V remove(String key) {
		return map.remove(key);
	}

	public synchronized boolean containsKey(String key) {
		return map.containsKey(key);
	}

	public synchronized String[] keyArray() {
		return map.keySet().toArray(new String[map.size()]);
	}

	public StringEnumer keys() {
		// Walks a copy taken under the lock, so later puts and removes do not show in it.
		return LinkedMax.enumer(keyArray());
	}

	public synchronized int size() {
		return map.size();
	}

	public synchronized void clear() {
		map.clear();
	}
}
