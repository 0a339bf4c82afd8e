/*
 * A JSON object whose keys come out in the order they were first put; every method locks the map,
 * so tags and fields can be filled from several threads.
 */
package valvadex.lang.value;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapValue extends Value {
	private final Map<String, Object> map = new LinkedHashMap<String, Object>();

	public synchronized void put(String key, Object value) {
		map.put(key, value);
	}

	public synchronized Object get(String key) {
		return map.get(key);
	}

	/**
	 * A new empty list under key, replacing what it held.
	 */
	public synchronized ListValue newList(String key) {
		ListValue lv = new ListValue();
		map.put(key, lv);
		return lv;
	}

	/**
	 * The list under key, created when absent.
	 */
	public synchronized ListValue internList(String key) {
		// A key holding anything other than a list, such as a string, loses it to a new empty
		// list.
		Object o = map.get(key);
		return o instanceof ListValue ? (ListValue) o : newList(key);
	}

	protected synchronized void toJson(StringBuilder sb) {
		sb.append('{');
		boolean first = true;
		for (Map.Entry<String, Object> e : map.entrySet()) {
			// Commas go only between members, so an empty map writes {}.
			if (!first)
				sb.append(',');
			first = false;
			quote(sb, e.getKey());
			sb.append(':');
			json(sb, e.getValue());
		}
		sb.append('}');
	}
}
