package valvadex.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {
	public static boolean isEmpty(String s) {
		// Whitespace-only counts as empty.
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static String trimEmpty(String s) {
		// Null becomes an empty string.
		return s == null ? "" : s.trim();
	}

	/**
	 * Splits on sep, trims each token and leaves out the empty ones.
	 */
	public static String[] tokenizer(String s, String sep) {
		List<String> out = new ArrayList<String>();
		if (s != null) {
			int from = 0;
			// <= so a trailing separator gives a last empty token, which is then left out, e.g.
			// "a,,b ," gives a and b.
			while (from <= s.length()) {
				int x = s.indexOf(sep, from);
				String token = (x < 0 ? s.substring(from) : s.substring(from, x)).trim();
				if (token.length() > 0)
					out.add(token);
				if (x < 0)
					break;
				from = x + sep.length();
			}
		}
		return out.toArray(new String[out.size()]);
	}

	/**
	 * Two trimmed parts around the first sep, or the trimmed whole when sep is absent.
	 */
	public static String[] divKeyValueTrim(String s, String sep) {
		if (s == null)
			return new String[0];
		int x = s.indexOf(sep);
		if (x < 0)
			return new String[] { s.trim() };
		return new String[] { s.substring(0, x).trim(), s.substring(x + sep.length()).trim() };
	}

	public static String cutOut(String s, String sep) {
		if (s == null)
			return null;
		int x = s.indexOf(sep);
		// Everything before the first sep, or the whole string when sep is absent.
		return x < 0 ? s : s.substring(0, x);
	}
}
