/*
 * Collects per-pool database connection counts into one shared TagCountPack, with one row for each
 * pool key, and sends it when asked. prepare creates the pack on first use and appends rows to it.
 * sendAndReset sends whatever was collected and drops the pack, so the next prepare starts a fresh
 * pack with a new time and new tags. The expected order is prepare, possibly several times for
 * different class ids, then sendAndReset.
 */
package valvadex.agent.control.ds;

import valvadex.agent.Configure;
import valvadex.agent.SecurityMaster;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.counter.task.pools.CNT;
import valvadex.agent.counter.task.pools.PoolState;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.value.ListValue;
import valvadex.lang.value.NullValue;
import valvadex.util.DateUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringEnumer;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class JavaXDBConPoolFold {
	static Configure conf = Configure.getInstance();
	static TagCountPack pack;
	public static void prepare(String classId, StringKeyLinkedMap<CNT> pool) {
		if (pack == null) {
			pack = new TagCountPack();
			pack.category = "javax_dbcon_pool";
			// Floors the time to a 5-second boundary, so 12,345 ms becomes 10,000.
			pack.time =  DateUtil.now() / 5000 * 5000; 
			if(StringUtil.isNotEmpty(conf.OKIND_NAME)) {
	            pack.putTag("okindName", conf.OKIND_NAME); 
	        }
	        if(StringUtil.isNotEmpty(conf.ONODE_NAME)) {
	            pack.putTag("onodeName", conf.ONODE_NAME); 
	        }
	        pack.putTag("oname", SecurityMaster.getInstance().ONAME);
			pack.tags.put("!rectype",2);
		}
	
		
		// Columns are parallel lists: index i of every list describes the same pool, so each loop
		// pass must add exactly one value to each enabled list.
		ListValue idLv = pack.fields.internList("@id");
		ListValue poolLv = pack.fields.internList("pool");
		ListValue classLv = pack.fields.internList("class");
		ListValue actLv = pack.fields.internList("act");
		ListValue idleLv = pack.fields.internList("idle");
		ListValue totLv = pack.fields.internList("tot");
		ListValue maxLv = ConfPool.dbcon_pool_max_enabled ? pack.fields.internList("max.k") : null;
		ListValue stateLv = ConfPool.dbcon_pool_state_enabled ? pack.fields.internList("state.k") : null;
		
		for (StringEnumer en = pool.keys(); en.hasMoreElements();) {
			String key = en.nextString();
			CNT cnt = pool.get(key);

			idLv.add( HashUtil.hash(key));
			poolLv.add(key);
			classLv.add(classId);
			actLv.add(cnt.act);
			idleLv.add(cnt.idle);
			totLv.add(cnt.act + cnt.idle);
			if (maxLv != null)
				addOrNull(maxLv, cnt.max);
			if(stateLv != null)
				addOrNull(stateLv, cnt.count > 1 ? PoolState.NOT_COLLECTED : cnt.state);
		}
	}
	/**
	 * Negative values are sent as null instead of as numbers.
	 */
	private static void addOrNull(ListValue lv, int v) {
		if (v < 0)
			lv.add(NullValue.value);
		else 
			lv.add(v);
	}
	public static void sendAndReset() {
		if (pack != null)
			DataPackSender.send(pack);
		pack = null;
	}

}
