package valvadex.agent.app;

import java.util.HashMap;

import valvadex.agent.Configure;
import valvadex.agent.trace.TraceContext;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

// app_context_path_set에 설정된 값과 정확히 일치하는 경로만 context 이름으로 사용
public class PathMatch implements IAppCtx {
	static Configure conf = Configure.getInstance();

	/**
	 * Keyed by URL with the business name as value; replaced wholesale so parse never sees a
	 * half-built map.
	 */
	HashMap<String, String> map = new HashMap<String, String>();
	int confHash = 0;

	public void update() {

		String val = conf.getValue("app_context_path_set", "");
		int confHashNew = HashUtil.hash(val);

		// Rebuilds only when the config text hash changes; a failed rebuild still stores the new
		// hash and keeps the old map.
		if (confHash != confHashNew) {
			confHash = confHashNew;
			try {
				HashMap<String, String> out = new HashMap<String, String>();

				String[] lst = StringUtil.tokenizer(val, ",");

				for (int i = 0; i < lst.length; i++) {
					String[] item = StringUtil.divKeyValueTrim(lst[i], "@");
					switch (item.length) {
					case 1:
						// malformed empty side -> skip. No usable key at runtime.
						if (!StringUtil.isEmpty(item[0]))
							out.put(item[0], item[0]);
						break;
					case 2:
						if (!StringUtil.isEmpty(item[0]) && !StringUtil.isEmpty(item[1]))
							out.put(item[1], item[0]);
						break;
					default:
						break;
					}
				}
				map = out;
			} catch (Throwable t) {
			}

		}
	}

	public String parse(int txid, String txname, TraceContext ctx) {
		return map.get(txname);
	}

	@Override
	public String name() {
		return "match";
	}

	@Override
	public String[] contextNames() {
		// Names are the map VALUES (the left side of 'name@url'), not the keys.
		HashMap<String, String> tmp = map;
		// Two URLs mapped to one name give that name twice in the result.
		return tmp.values().toArray(new String[tmp.size()]);
	}
}
