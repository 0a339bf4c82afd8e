package valvadex.lang.value;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A field or tag value of a pack. toString gives its JSON text, the form packs travel in.
 */
public abstract class Value {

	public String toString() {
		StringBuilder sb = new StringBuilder();
		json(sb, this);
		return sb.toString();
	}

	protected abstract void toJson(StringBuilder sb);

	/**
	 * Writes o as JSON: values, strings, numbers, arrays (byte[] as base64) and, for the other
	 * valvadex.lang objects, their public instance fields that are set.
	 */
	public static void json(StringBuilder sb, Object o) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Value) {
			((Value) o).toJson(sb);
		} else if (o instanceof String || o instanceof Character || o instanceof StackTraceElement) {
			quote(sb, o.toString());
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else if (o instanceof byte[]) {
			quote(sb, java.util.Base64.getEncoder().encodeToString((byte[]) o));
		} else if (o.getClass().isArray()) {
			sb.append('[');
			for (int i = 0; i < java.lang.reflect.Array.getLength(o); i++) {
				if (i > 0)
					sb.append(',');
				json(sb, java.lang.reflect.Array.get(o, i));
			}
			sb.append(']');
		} else if (o.getClass().getName().startsWith("valvadex.lang.")) {
			sb.append('{');
			boolean first = true;
			// getFields includes inherited public fields, so every pack also writes pack, time and
			// the agent identity.
			for (Field f : o.getClass().getFields()) {
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				Object v;
				try {
					v = f.get(o);
				} catch (IllegalAccessException e) {
					continue;
				}
				// A null field is left out rather than written as null.
				if (v == null)
					continue;
				if (!first)
					sb.append(',');
				first = false;
				quote(sb, f.getName());
				sb.append(':');
				json(sb, v);
			}
			sb.append('}');
		} else {
			sb.append(o);
		}
	}

	static void quote(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		sb.append('"');
	}
}
