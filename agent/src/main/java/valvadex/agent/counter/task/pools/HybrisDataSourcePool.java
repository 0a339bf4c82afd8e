/*
 * Reports counts for each live Hybris data source pool registered with ConPool. getNumInUse goes
 * to the active map and getMaxAllowedPhysicalOpen goes to the idle map, both read by reflection
 * and keyed by the hash of the pool's getID. When pool detail is enabled, the per-name pair is
 * collected with no maximum and handed to DBPoolClassUtil.poolDetail. Any Throwable ends the pass
 * with false.
 */
package valvadex.agent.counter.task.pools;

import java.lang.ref.WeakReference;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfPool;
import valvadex.agent.control.ds.DBPoolClassUtil;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.ConPool;
import valvadex.util.HashUtil;
import valvadex.util.IntIntMap;
import valvadex.util.StringKeyLinkedMap;

public class HybrisDataSourcePool implements IConnPoolObject{
    
    public static String className = "HbyrisDataSourcePool";
    static int classNameHash = HashUtil.hash(className);

    public String id() {
        return className;
    }

    public boolean process(IntIntMap db_num_active, IntIntMap db_num_idle) {

        if (!ConfPool.hybris_pool_enabled)
            return false;

        StringKeyLinkedMap<CNT> detail = new StringKeyLinkedMap<CNT>() {
			protected CNT create(String key) {
				return new CNT();
			}
		};
        
        try {
            Enumeration<WeakReference<Object>> en = ConPool.getObjectEnum(className);
            while (en.hasMoreElements()) {
                Object pool = en.nextElement().get();
                if(null == pool)
                    continue;
                String name = PoolObjectReflect.getStringNoException(pool, "getID");

                int nameHash;
                // A pool without an ID is reported under the class key itself, so every such pool
                // adds to the same name.
                if (name != null) {
                	nameHash = HashUtil.hash(name);
                	DataTextAgent.dbc(nameHash, name);
                } else {
                    nameHash = classNameHash;
                    name = className;
                    DataTextAgent.dbc(classNameHash, className);
                }

                int act = PoolObjectReflect.getInt(pool, "getNumInUse");
                int idle = PoolObjectReflect.getInt(pool, "getMaxAllowedPhysicalOpen");

                db_num_active.add(nameHash, act);
                db_num_idle.add(nameHash, idle);

                if (ConfPool.pool_detail_enabled) {
					// -1 is passed as the maximum because this pool's maximum is not read here.
					detail.intern(name).add(act, idle, -1);
					if (ConfPool.debug_pool_detail_enabled)
						Logger.println("DBPOOL",
								className + ": pool=" + name + " act=" + act + " idle=" + idle);
				}
            }
            if (ConfPool.pool_detail_enabled)
				DBPoolClassUtil.poolDetail(className, detail);

            return true;
    	} catch (Throwable e) {
			Logger.println("HyrisDataSourcePool", 60 * 60 * 1000, e + ",hotfix: hybris_pool_enabled=false");
			return false;
		}
        
    }
    
}
