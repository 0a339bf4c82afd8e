/*
 * Publishes the per-pool counts of one collector. For each pool in detail, a db_pool_detail
 * TagCountPack is sent with its active and idle counts, tagged with kind, node, agent name, pool
 * and class id. The same detail then goes to JavaXDBConPoolFold.prepare for the round's combined
 * pack.
 */
package valvadex.agent.control.ds;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.task.pools.CNT;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.DateUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

/**
 * The pool detail of one collector: a db_pool_detail pack for each pool, and its rows in this
 * round's javax_dbcon_pool pack.
 */
public class DBPoolClassUtil {
	public static void poolDetail(String classId, StringKeyLinkedMap<CNT> detail) {
		Configure conf = Configure.getInstance();
		// The time is aligned down to 5 s, as in CounterExecutingManager, and every pack of one
		// call shares it: 12347 becomes 10000.
		long time = DateUtil.now() / 5000L * 5000L;
		for (StringEnumer en = detail.keys(); en.hasMoreElements();) {
			String pool = en.nextString();
			CNT cnt = detail.get(pool);
			TagCountPack pk = new TagCountPack();
			pk.category = "db_pool_detail";
			pk.time = time;
			if (StringUtil.isNotEmpty(conf.OKIND_NAME))
				pk.putTag("okindName", conf.OKIND_NAME);
			if (StringUtil.isNotEmpty(conf.ONODE_NAME))
				pk.putTag("onodeName", conf.ONODE_NAME);
			pk.putTag("oname", SecurityMaster.getInstance().ONAME);
			pk.putTag("pool", pool);
			pk.putTag("class", classId);
			pk.put("act", cnt.act);
			pk.put("idle", cnt.idle);
			DataPackSender.send(pk);
		}
		JavaXDBConPoolFold.prepare(classId, detail);
	}
}
