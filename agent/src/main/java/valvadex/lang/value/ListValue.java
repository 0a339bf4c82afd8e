/*
 * An ordered list of numbers, strings and values that writes itself as a JSON array; each add
 * returns the list so calls can chain.
 */
package valvadex.lang.value;

import java.util.ArrayList;
import java.util.List;

public class ListValue extends Value {
	private final List<Object> list = new ArrayList<Object>();

	public ListValue add(int v) {
		list.add(v);
		return this;
	}

	public ListValue add(long v) {
		list.add(v);
		return this;
	}

	public ListValue add(float v) {
		list.add(v);
		return this;
	}

	public ListValue add(String v) {
		list.add(v);
		return this;
	}

	public ListValue add(Value v) {
		list.add(v);
		return this;
	}

	public Object get(int i) {
		return list.get(i);
	}

	/**
	 * Each element goes through Value.json, so a nested Value writes its own JSON and a String is
	 * quoted.
	 */
	protected void toJson(StringBuilder sb) {
		json(sb, list.toArray());
	}
}
