package valvadex.agent.app;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceContext;
import valvadex.util.StringEnumer;
import valvadex.util.StringUtil;

// Default IAppCtx: reduce a request URL to its context path so transactions sharing
// a path aggregate under one name.
//
// depth=2   : take the first two segments           ('/a/b/c' -> '/a/b')
// otherwise : take the first segment                ('/a/b/c' -> '/a')
// then, if conf.app_context_path_set holds entries, the reduced path is compared in order
// against each token (first exact match wins). A token is either a bare path ("/api") or
// 'name@path' ("Order@/api/order"); a match yields the name or the bare path accordingly.
// Returns null when nothing matches.
public class PathDefault implements IAppCtx {
	static Configure conf = Configure.getInstance();

	@Override
	public String parse(int txid, String url, TraceContext ctx) {
		if (url == null)
			return null;

		switch (conf.app_context_path_depth) {
		case 2:
			// Searching from index 1 skips the leading '/', so '/a/b/c' gives first=2, second=4
			// and '/a/b'.
			int first = url.indexOf('/', 1);
			if (first > 0) {
				int second = url.indexOf('/', first + 1);
				if (second > 0) {
					url = url.substring(0, second); // trailing '/' excluded -> '/a/b'
				} else if (url.charAt(url.length() - 1) == '/') {
					url = url.substring(0, url.length() - 1); // '/a/' -> '/a'
				}
				if (conf.app_context_path_set.size() == 0)
					return url;
				return matchPathSet(url);
			}
			return null; // '', '/a': no second segment to name
		default:
			// For '/a' there is no further '/', so x is -1 and the URL yields no context.
			int x = url.indexOf('/', 1); // trailing '/' excluded -> '/abc/' counts as single context '/abc'
			if (x > 0) {
				url = url.substring(0, x);
				if (conf.app_context_path_set.size() == 0)
					return url;
				return matchPathSet(url);

			}
			return null;
		}
	}

	private String matchPathSet(String url) {
		StringEnumer en = conf.app_context_path_set.elements();
		while (en.hasMoreElements()) {
			String token = en.nextString();
			// Tokens without a valid name are skipped.
			String name = contextName(token);
			// Comparison is exact string equality with the reduced path, not a prefix test.
			if (name != null && aliasUrl(token).equals(url))
				return name;
		}
		return null;

	}

	// Registered name for a token: "name@prefix" -> "name", bare prefix -> the prefix itself.
	// A token whose side is empty ("@prefix", "name@", a bare "") is not a valid business name
	// and yields null so callers skip it.
	static String contextName(String token) {
		String[] item = StringUtil.divKeyValueTrim(token, "@");
		if (item.length == 2)
			return (StringUtil.isEmpty(item[0]) || StringUtil.isEmpty(item[1])) ? null : item[0];
		return StringUtil.isEmpty(token) ? null : token;
	}

	// Path a token matches against.
	private static String aliasUrl(String token) {
		String[] item = StringUtil.divKeyValueTrim(token, "@");
		return item.length == 2 ? item[1] : token;
	}

	public void update() {
	}

	public String name() {
		return "default";
	}

	@Override
	public String[] contextNames() {
		// Raw business names for the always-present zero rows.
		String[] tokens = conf.app_context_path_set.getArray();
		// Same length as the config; null entries for invalid tokens are skipped by the collector
		// as empty.
		String[] out = new String[tokens.length];
		for (int i = 0; i < tokens.length; i++) {
			out[i] = contextName(tokens[i]);
		}
		return out;
	}
}
