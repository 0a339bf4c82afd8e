package valvadex.agent.app;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.trace.TraceContext;
import valvadex.util.HashUtil;
import valvadex.util.IntKeyLinkedMap;
import valvadex.util.IntLinkedSet;
import valvadex.util.StringUtil;

// Maps a URL to the first configured token whose path it starts with.
public class PathPrefix implements IAppCtx {
	static Configure conf = Configure.getInstance();

	/**
	 * Replaced as a whole array on update so parse reads a consistent snapshot via a local copy.
	 */
	NameAndUrl[] list = new NameAndUrl[0];
	int confHash = 0;

	public void update() {
		String val = conf.getValue("app_context_path_set", "");
		int confHashNew = HashUtil.hash(val);

		// Any failure during rebuild keeps the previous list but still records the new hash.
		if (confHash != confHashNew) {
			confHash = confHashNew;
			try {
				List<NameAndUrl> out = new ArrayList<NameAndUrl>();

				String[] lst = StringUtil.tokenizer(val, ",");

				for (int i = 0; i < lst.length; i++) {
					String[] item = StringUtil.divKeyValueTrim(lst[i], "@");
					switch (item.length) {
					case 1:
						// malformed empty side -> skip. No usable key at runtime.
						if (!StringUtil.isEmpty(item[0]))
							out.add(new NameAndUrl(item[0], item[0]));
						break;
					case 2:
						if (!StringUtil.isEmpty(item[0]) && !StringUtil.isEmpty(item[1]))
							out.add(new NameAndUrl(item[0], item[1]));
						break;
					default:
						break;
					}
				}
				list = out.toArray(new NameAndUrl[out.size()]);
			} catch (Throwable t) {
			}

			// The warning state and the caches belong to one config generation; reset them
			// so the new list is evaluated afresh.
			warned = false;
			noNeedSet.clear();
			parsedSet.clear();
		}
	}

	/**
	 * Both caches are static, shared by every PathPrefix instance and keyed by txid hash only,
	 * capped at 10000 entries.
	 */
	private static IntLinkedSet noNeedSet = new IntLinkedSet(1025, 1.0f).setMax(10000);
	private static IntKeyLinkedMap<String> parsedSet = new IntKeyLinkedMap<String>().setMax(10000);

	public String parse(int txid, String txname, TraceContext ctx) {
		// Txids already known to match nothing skip the prefix scan.
		if (noNeedSet.contains(txid))
			return null;

		String newUrl = parsedSet.get(txid);
		if (newUrl != null)
			return newUrl;

		NameAndUrl[] tmp = list;
		for (int i = 0; i < tmp.length; i++) {
			if (txname.startsWith(tmp[i].url)) {
				// Result is cached per txid, so a later config change takes effect only after the
				// caches are cleared in update().
				parsedSet.put(txid, tmp[i].name);
				warnOverriddenToken(txname, tmp, i);
				return tmp[i].name;
			}
		}
		noNeedSet.put(txid);

		return null;
	}

	@Override
	public String name() {
		return "prefix";
	}

	private boolean warned;

	// list is matched in conf order and the first match wins, so an EARLIER '/api' token
	// makes every later '/api/order...' token unreachable. Say it once, with the shadowed
	// names.
	private void warnOverriddenToken(String txname, NameAndUrl[] tmp, int win) {
		if (warned)
			return;
		StringBuilder sb = null;
		// Only tokens after the winner can be shadowed; earlier ones were already tested and
		// failed.
		for (int i = win + 1; i < tmp.length; i++) {
			if (txname.startsWith(tmp[i].url)) {
				if (sb == null) {
					sb = new StringBuilder();
				} else {
					sb.append(',');
				}
				sb.append(tmp[i].name);
			}
		}
		if (sb == null)
			return;
		// Set only once a shadowed token is actually found, so the warning fires once per config
		// generation.
		warned = true;
		Logger.println("AppCtx", "app_context_path_set is matched in the configured order, so ["
				+ sb.toString() + "] never receives traffic that " + tmp[win].name
				+ " already matched. put the longer prefix first.");
	}

	@Override
	public String[] contextNames() {
		NameAndUrl[] tmp = list;
		String[] out = new String[tmp.length];
		for (int i = 0; i < tmp.length; i++) {
			out[i] = tmp[i].name;
		}
		return out;
	}
}
