/*
 * Keeps per-context transaction counters and, each time it is triggered, sends them as one
 * app_context_stat pack with one row per context. Callers record finished transactions through
 * endTx into appCtxTable and active ones through activeTx into actTable. trigger wakes a daemon
 * thread, whose process builds the aligned field lists and then empties both tables. The context
 * parser behind getContextPath and contextNames is a static IAppCtx chosen by update, which runs
 * when the thread starts and again on each configuration change.
 */
package valvadex.agent.app;

import java.util.ArrayList;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.service.TxRecord;
import valvadex.lang.value.ListValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class AppCtxStatCollector extends Thread {

	private static AppCtxStatCollector instance;

	/**
	 * Synchronized, so only the first call creates and starts the single daemon thread and
	 * registers update with ConfObserver.
	 */
	public static synchronized AppCtxStatCollector getInstance() {
		if (instance == null) {
			instance = new AppCtxStatCollector();
			instance.setDaemon(true);
			instance.setName("AppCtxStatCollector");
			instance.start();
			ConfObserver.add("AppCtxStatCollector", new Runnable() {
				public void run() {
					update();
				}
			});
		}
		return instance;
	}

	private Object lock = new Object();
	long workTime;

	@Override
	public void run() {
		update();
		// Each pass blocks until trigger calls notifyAll, then runs process; any Throwable is
		// logged so the loop keeps running.
		while (true) {
			try {
				synchronized (lock) {
					try {
						lock.wait();
					} catch (Exception e) {
					}
				}
				process();
			} catch (Throwable t) {
				Logger.println("AppCtxStat", t.toString());
			}
		}
	}

	/**
	 * workTime is stored before the wake-up, and process stamps the pack with it.
	 */
	public void trigger(long time) {
		this.workTime = time;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	static Configure conf = Configure.getInstance();

	StringKeyLinkedMap<Perf> appCtxTable = resetTable();
	StringKeyLinkedMap<Perf> actTable = resetTable();

	/**
	 * endTx fills cnt, err, timeSum, tolerated and satisfied in appCtxTable; activeTx fills act0,
	 * act3 and act8 in actTable.
	 */
	static class Perf {
		int cnt, err;
		long timeSum;
		int act0, act3, act8;
		int tolerated, satisfied;

		int actx() {
			return act0 + act3 + act8;
		}
	}

	long lasttime = DateUtil.nanoToMillis();

	/**
	 * The interval is in seconds since the last send. At one second or less it returns before
	 * touching the tables, so counts carry into the next send. Example: 5000 ms elapsed and cnt 20
	 * give interval 5.0 and tps 4.0.
	 */
	protected void process() {
		long now = DateUtil.nanoToMillis();
		double interval = (now - lasttime) / 1000.0;
		if (interval <= 1.0)
			return;
		lasttime = now;

		List<String> pathList = new ArrayList<String>();
		// Names from the parser give a fixed row set. Without them, rows are the appCtxTable keys
		// followed by any actTable keys not already present.
		String[] names = contextNames();
		if (names != null && names.length > 0) {
			for (int i = 0; i < names.length; i++) {
				if (StringUtil.isEmpty(names[i]))
					continue;
				pathList.add(names[i]);
			}
			// A configured name that matches no traffic still appears with zero counts,
			// so a misconfigured or nested token turns into a visible zero instead of a
			// silently missing path.
			warnUnmatchedNames(pathList);
		} else {
			// With no configured names and nothing collected, no pack is sent.
			if (appCtxTable.size() + actTable.size() == 0)
				return;

			StringEnumer en = appCtxTable.keys();
			while (en.hasMoreElements()) {
				pathList.add(en.nextString());
			}
			en = actTable.keys();
			while (en.hasMoreElements()) {
				String k = en.nextString();
				if (appCtxTable.containsKey(k)) {
					continue;
				}
				pathList.add(k);
			}
		}

		TagCountPack p = new TagCountPack();
		p.category = "app_context_stat";
		p.time = workTime;
		String name = appCtxParser.name();
		p.putTag("parser", name != null ? name : appCtxParser.getClass().getName());
		p.tags.put("!rectype", 2);

		ListValue idLv = p.fields.newList("@id");
		ListValue pathLv = p.fields.newList("path");
		ListValue actxLv = p.fields.newList("active_tx_count");
		ListValue act0Lv = p.fields.newList("active_tx_0");
		ListValue act3Lv = p.fields.newList("active_tx_3");
		ListValue act8Lv = p.fields.newList("active_tx_8");
		ListValue tpsLv = p.fields.newList("tps");
		ListValue cntLv = p.fields.newList("tx_count");
		ListValue errLv = p.fields.newList("tx_error");
		ListValue timLv = p.fields.newList("tx_time_sum");
		ListValue cntToleLv = p.fields.newList("tx_tolerated");
		ListValue cntSatisLv = p.fields.newList("tx_satisfied");

		// Each path adds exactly one value to every list, so index i means the same path in all
		// fields; an absent Perf contributes zeros.
		for (String path : pathList) {
			idLv.add(HashUtil.hash(path));
			pathLv.add(path);

			Perf pf = actTable.get(path);
			if (pf == null) {
				pf = new Perf();
			}
			actxLv.add(pf.actx());
			act0Lv.add(pf.act0);
			act3Lv.add(pf.act3);
			act8Lv.add(pf.act8);

			Perf contextStat = appCtxTable.get(path);
			if (contextStat == null) {
				contextStat = new Perf();
			}
			tpsLv.add((float) (contextStat.cnt / interval));
			cntLv.add(contextStat.cnt);
			errLv.add(contextStat.err);
			timLv.add(contextStat.timeSum);
			cntToleLv.add(contextStat.tolerated);
			cntSatisLv.add(contextStat.satisfied);
		}
		// actTable is cleared in place, while appCtxTable is swapped for a fresh table only when
		// it holds entries.
		actTable.clear();
		if (appCtxTable.size() > 0) {
			appCtxTable = resetTable();
		}

		DataPackSender.send(p);
	}

	private boolean unmatchedWarned;

	/**
	 * The warning is logged only once while some names stay unmatched. The flag resets after a
	 * pass where every name matched, so a later mismatch logs again.
	 */
	private void warnUnmatchedNames(List<String> pathList) {
		if (appCtxTable.size() == 0)
			return; // nothing was collected at all, so there is nothing to compare against
		StringBuilder sb = null;
		for (int i = 0; i < pathList.size(); i++) {
			String path = pathList.get(i);
			if (!appCtxTable.containsKey(path)) {
				if (sb == null) {
					sb = new StringBuilder();
				} else {
					sb.append(',');
				}
				sb.append(path);
			}
		}
		if (sb == null) {
			unmatchedWarned = false;
			return;
		}
		if (unmatchedWarned)
			return;
		unmatchedWarned = true;
		Logger.println("AppCtx",
			"parser=" + appCtxParser.name() + " collected no data for [" + sb.toString()
				+ "] while other business names did. check app_context_path_set for a nested prefix or an unreachable token.");
	}

	/**
	 * Capacity 191 with load factor 1.0; the create override lets intern add a zeroed Perf for a
	 * new key.
	 */
	private StringKeyLinkedMap<Perf> resetTable() {
		return new StringKeyLinkedMap<Perf>(191, 1.0f) {
			protected Perf create(String key) {
				return new Perf();
			}
		};
	}

	/**
	 * A null biz is ignored. divAct 1 counts into act3 and 2 into act8; any other value counts
	 * into act0.
	 */
	public void activeTx(String biz, int divAct) {
		if (biz != null) {
			Perf p = actTable.intern(biz);
			switch (divAct) {
			case 1:
				p.act3++;
				break;
			case 2:
				p.act8++;
				break;
			default:
				p.act0++;
				break;
			}
		}
	}

	/**
	 * An error adds only to err. A successful transaction adds to tolerated for apdex 1, to
	 * satisfied for apdex 2, and to neither otherwise.
	 */
	public void endTx(String contextName, TxRecord tx) {
		if (contextName != null) {
			Perf p = appCtxTable.intern(contextName);
			p.cnt++;
			p.timeSum += tx.elapsed;
			if (tx.error != 0) {
				p.err++;
			} else {
				switch (tx.apdex) {
				case 1:
					p.tolerated++;
					break;
				case 2:
					p.satisfied++;
					break;
				}
			}
		}
	}

	private static String appCtxParserName = "default";
	private static IAppCtx appCtxParser = new PathDefault();
	public static String getContextPath(int hash, String url,TraceContext ctx) {
		return appCtxParser.parse(hash, url, ctx);
	}

	/**
	 * Any Throwable from the parser, not just a missing method, falls back to the raw
	 * app_context_path_set tokens.
	 */
	private static String[] contextNames() {
		try {
			return appCtxParser.contextNames();
		} catch (Throwable t) {
			// A parser that predates contextNames() falls back to the raw conf tokens.
			String[] names = conf.app_context_path_set.getArray();
			Logger.println("AppCtx",
				"contextNames() unavailable on " + appCtxParser.getClass().getName()
					+ " (" + t.getClass().getName() + ") - fallback to conf tokens");
			return names;
		}
	}

	private static int appCtxParserReset = 0;

	/**
	 * When app_context_enabled is false, the current parser is kept and nothing is refreshed.
	 * Otherwise the parser is rebuilt only when its name or the reset counter changes, but
	 * parser.update runs on every call.
	 */
	public synchronized static void update() {
		try {
			if (conf.app_context_enabled == false)
				return;

			String newParser = StringUtil.trimEmpty(conf.app_context_parser);
			int reset = conf.app_context_parser_reset;
			if (appCtxParserName.equals(newParser) == false || appCtxParserReset != reset) {
				// Remember the trigger first so a failing parser name is not re-evaluated on
				// every poll: only an actual change/reset of the parser reloads it.
				appCtxParserReset = reset;
				appCtxParserName = newParser;
				try {
					if ("default".equals(newParser)) {
						appCtxParser = new PathDefault();
					} else if ("prefix".equals(newParser)) {
						appCtxParser = new PathPrefix();
					} else if ("match".equals(newParser)) {
						appCtxParser = new PathMatch();
					} else {
						appCtxParser = createDirect(newParser);
					}
					Logger.green(appCtxParser.getClass().getName());
				} catch (Exception e) {
					// Fall back to the default parser and surface the error.
					appCtxParser = new PathDefault();
					Logger.red("AppCtxStatCollector: parser '" + newParser + "' failed, fallback to PathDefault: " + e);
				}
			}
			appCtxParser.update();
		} catch (Throwable t) {
			Logger.red("AppCtxStatCollector: " + t.toString());
		}
	}

	/**
	 * An empty jar name, or one containing "..", yields PathDefault, as does a null from
	 * AppCtxParserLoader.
	 */
	private static IAppCtx createDirect(String newParser) {
		String jar = conf.app_context_parser_jarname;
		if (StringUtil.isEmpty(jar)) {
			return new PathDefault();
		}
		if (jar.indexOf("..") >= 0) {
			Logger.red("'app_context_parser_jarname' cannot contain '..'.");
			return new PathDefault();
		}
		// A relative name or a bare file name is resolved under valvadex.home/appctx, default '.'
		// when unset.
		if (jar.startsWith(".") || jar.indexOf("/") < 0) {
			// Example: with valvadex.home unset, "my.jar" becomes "./appctx/my.jar".
			jar = System.getProperty("valvadex.home", ".") + "/appctx/" + jar;
		}
		IAppCtx app = AppCtxParserLoader.load(jar, newParser);
		if (app == null) {
			app = new PathDefault();
		}
		return app;
	}

}
