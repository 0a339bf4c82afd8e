/*
 * Converts to int: a Number through intValue, other objects by parsing their trimmed text; null or
 * unparsable text gives 0.
 */
package valvadex.util;

public class CastUtil {
	public static int cint(Object o) {
		if (o instanceof Number)
			return ((Number) o).intValue();
		try {
			return o == null ? 0 : Integer.parseInt(o.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
